/*
 * Represents one cell selected for distribution: its dimension members, its value and distribution
 * type, the leaf entries it spreads into, and a reason when it cannot be distributed.
 * PeriodDisUtils reads these entries in several ways. usefulCellBoolean writes reasonString when a
 * member is missing or not a leaf. getMessageString joins the non-empty reasons with newlines.
 * getRowIndexInt matches idLong against the context's selected id. The scale and unit helpers, and
 * getDimensioninformationString, read dimensionMemberNumberStringMap.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import kd.epm.eb.common.pojo.MemberPojo;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeriodDisNotLeafPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String signString;
    private Set<String> signStringSet;
    private List<String> pointStringList;
    private List<PeriodDisLeafPojo> periodDisLeafPojoList;
    /**
     * Null or empty means the cell is usable, and getMessageString skips such entries.
     */
    private String reasonString;
    /**
     * Maps a dimension number to a member number. The metric dimension's entry picks the
     * MetricScaleUnitPojo used for unit and scale. Iteration order decides the order of the parts
     * in getDimensioninformationString.
     */
    private Map<String,String> dimensionMemberNumberStringMap;
    private BigDecimal valueBigDecimal;
    private PeriodDisTypeEnum periodDisTypeEnum;
    /**
     * A primitive boolean, so it is false until set.
     */
    private boolean editedBoolean;
    /**
     * Compared with the context's selectedIdLong through equals; an entry with a null id never
     * matches, and when nothing matches, row 0 is chosen.
     */
    private Long idLong;
    private String titleString;

    private MemberPojo budgetPeriodMemberPojo;
    private List<MemberPojo> memberPojoList;
    public String getSignString() {
        return signString;
    }

    public void setSignString(String signString) {
        this.signString = signString;
    }

    public Set<String> getSignStringSet() {
        return signStringSet;
    }

    public void setSignStringSet(Set<String> signStringSet) {
        this.signStringSet = signStringSet;
    }

    public List<String> getPointStringList() {
        return pointStringList;
    }

    public void setPointStringList(List<String> pointStringList) {
        this.pointStringList = pointStringList;
    }

    public List<PeriodDisLeafPojo> getPeriodDisLeafPojoList() {
        return periodDisLeafPojoList;
    }

    public void setPeriodDisLeafPojoList(List<PeriodDisLeafPojo> periodDisLeafPojoList) {
        this.periodDisLeafPojoList = periodDisLeafPojoList;
    }

    public void setReasonString(String reasonString) {
        this.reasonString = reasonString;
    }

    public Map<String,String> getDimensionMemberNumberStringMap() {
        return dimensionMemberNumberStringMap;
    }

    public void setDimensionMemberNumberStringMap(Map<String,String> dimensionMemberNumberStringMap) {
        this.dimensionMemberNumberStringMap = dimensionMemberNumberStringMap;
    }

    public BigDecimal getValueBigDecimal() {
        return valueBigDecimal;
    }

    public void setValueBigDecimal(BigDecimal valueBigDecimal) {
        this.valueBigDecimal = valueBigDecimal;
    }

    public PeriodDisTypeEnum getPeriodDisTypeEnum() {
        return periodDisTypeEnum;
    }

    public void setPeriodDisTypeEnum(PeriodDisTypeEnum periodDisTypeEnum) {
        this.periodDisTypeEnum = periodDisTypeEnum;
    }

    public boolean getEditedBoolean() {
        return editedBoolean;
    }

    public void setEditedBoolean(boolean editedBoolean) {
        this.editedBoolean = editedBoolean;
    }


    public Long getIdLong() {
        return idLong;
    }

    public String getTitleString() {
        return titleString;
    }

    public String getReasonString() {
        return reasonString;
    }

    public MemberPojo getBudgetPeriodMemberPojo() {
        return budgetPeriodMemberPojo;
    }

    public void setBudgetPeriodMemberPojo(MemberPojo budgetPeriodMemberPojo) {
        this.budgetPeriodMemberPojo = budgetPeriodMemberPojo;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }
}
