/*
 * Holds one member reference of a rule on a cell: its key, the cell's dimension-to-member map, a
 * dimension-to-member-set map, the data set id and a canTraceBack flag. These are all fixed by the
 * constructor and have no setters. The constructor stores the maps as given, without copying.
 * value and originValueObject are set afterwards. The no-argument constructor leaves the fixed
 * fields null and canTraceBack false for good.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.util.Map;
import java.util.Set;

public class ReportShowBizRuleMemberBo {
    private String memberKey;
    private Map<String, String> dimNumberToMemberNumber;
    private boolean canTraceBack;
    private Map<String, Set<String>> dimToMemMap;
    private Object value;
    /**
     * Written only through its setter. This class offers no getter for it.
     */
    private Object originValueObject;
    private Long dataSetId;

    public ReportShowBizRuleMemberBo() {
    }

    /** A member of a rule (its reference's key) on a cell: the cell's members, the reference's, its data set and whether a rule writes it. */
    public ReportShowBizRuleMemberBo(String memberKey, Map<String, String> dimNumberToMemberNumber, Map<String, Set<String>> dimToMemMap,
            Long dataSetId, boolean canTraceBack) {
        this.memberKey = memberKey;
        this.dimNumberToMemberNumber = dimNumberToMemberNumber;
        this.dimToMemMap = dimToMemMap;
        this.dataSetId = dataSetId;
        this.canTraceBack = canTraceBack;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Map<String, String> getDimNumberToMemberNumber() {
        return dimNumberToMemberNumber;
    }

    public boolean isCanTraceBack() {
        return canTraceBack;
    }

    public Map<String, Set<String>> getDimToMemMap() {
        return dimToMemMap;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setOriginValueObject(Object originValueObject) {
        this.originValueObject = originValueObject;
    }

    public Long getDataSetId() {
        return dataSetId;
    }
}
