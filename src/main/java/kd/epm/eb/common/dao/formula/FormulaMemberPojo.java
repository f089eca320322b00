/*
 * Groups what a formula rule refers to: the main view id and number, the rule id, a member key,
 * the main dimension member id, and a list of referenced members. getRefDimMemberByDimNum finds a
 * member in that list by its dimension number.
 */
package kd.epm.eb.common.dao.formula;

import java.util.List;

public class FormulaMemberPojo {
    /**
     * Null until set; the lookup treats a null list as empty and returns null.
     */
    private List<DimMemberPojo> refDimMembers;
    private Long mainViewId;
    private String mainViewNumber;
    private Long ruleId;
    private String memberKey;
    private Long mainDimMemberId;

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    public void setMainViewId(Long mainViewId) {
        this.mainViewId = mainViewId;
    }

    public void setMainViewNumber(String mainViewNumber) {
        this.mainViewNumber = mainViewNumber;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Long getMainDimMemberId() {
        return mainDimMemberId;
    }

    public void setMainDimMemberId(Long mainDimMemberId) {
        this.mainDimMemberId = mainDimMemberId;
    }

    /** The referenced member of the dimension, or null. */
    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        // Returns the first match in list order, so if two members share a dimension the later one
        // is never returned; a null dimNumber matches nothing.
        if (refDimMembers != null) {
            for (DimMemberPojo member : refDimMembers) {
                if (dimNumber != null && dimNumber.equals(member.getDimNumber())) {
                    return member;
                }
            }
        }
        return null;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Long getRuleId() {
        return ruleId;
    }
}
