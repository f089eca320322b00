/*
 * One value in a member row: a flag and a member id, set through plain void setters.
 */
package kd.epm.eb.common.pojo.MultiDim;

public class MultiDimMemberVal {
    private boolean member;
    private Long memberId;

    public void setMember(boolean member) {
        this.member = member;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
