package kd.epm.eb.common.f7;

import java.util.List;

public class FormulaCondition {
    private List<MemberCondition> memberList;
    private Object dimension;
    private String dimensionNumber;

    public List<MemberCondition> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberCondition> memberList) {
        this.memberList = memberList;
    }

    public Object getDimension() {
        return dimension;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }
}
