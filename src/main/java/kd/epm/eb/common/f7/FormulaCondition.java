/*
 * Groups member conditions under one dimension, which is identified by id, number and short
 * number. The short number can be set but not read here, while the other fields have both a getter
 * and a setter.
 */
package kd.epm.eb.common.f7;

import java.util.List;

public class FormulaCondition {
    /**
     * Null until setMemberList is called; the getter returns the list as stored.
     */
    private List<MemberCondition> memberList;
    private Long dimension;
    private String dimensionNumber;

    private String dimShortNumber;
    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }

    public Long getDimension() {
        return dimension;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }
}
