/*
 * Models one entry that a not-leaf entry spreads into, since PeriodDisNotLeafPojo keeps a list of
 * these. It stores a budget period member, the original value, a rate, the resulting value and an
 * id as plain mutable properties. It computes nothing itself.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import kd.epm.eb.common.pojo.MemberPojo;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class PeriodDisLeafPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> pointStringList;
    /**
     * The three amounts are stored as given, and nothing in this class ties value to originValue
     * and rate. Whoever changes the rate must also set the matching value, or the two will
     * disagree.
     */
    private BigDecimal originValueBigDecimal;
    private BigDecimal rateBigDecimal;
    private BigDecimal valueBigDecimal;
    /**
     * Only set through setIdLong and never generated here, so an entry that was never given an id
     * reads null.
     */
    private Long idLong;
    private MemberPojo budgetPeriodMemberPojo;

    public void setPointStringList(List<String> pointStringList) {
        this.pointStringList = pointStringList;
    }

    public BigDecimal getOriginValueBigDecimal() {
        return originValueBigDecimal;
    }

    public void setOriginValueBigDecimal(BigDecimal originValueBigDecimal) {
        this.originValueBigDecimal = originValueBigDecimal;
    }

    public BigDecimal getRateBigDecimal() {
        return rateBigDecimal;
    }

    public void setRateBigDecimal(BigDecimal rateBigDecimal) {
        this.rateBigDecimal = rateBigDecimal;
    }

    public BigDecimal getValueBigDecimal() {
        return valueBigDecimal;
    }

    public void setValueBigDecimal(BigDecimal valueBigDecimal) {
        this.valueBigDecimal = valueBigDecimal;
    }

    public Long getIdLong() {
        return idLong;
    }

    public MemberPojo getBudgetPeriodMemberPojo() {
        return budgetPeriodMemberPojo;
    }

    public void setBudgetPeriodMemberPojo(MemberPojo budgetPeriodMemberPojo) {
        this.budgetPeriodMemberPojo = budgetPeriodMemberPojo;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }
}
