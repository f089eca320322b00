/*
 * Holds one dimension's entry in a member combination: a member id, the member flag and,
 * optionally, a member number.
 */
package kd.epm.eb.common.permission.membPerm;

public class MemberItem {
    private Long memberId;
    private boolean member;
    private String memberNum;

    public MemberItem(boolean member, Long memberId) {
        // Leaves the number null; DimMemberPermChecker compares only the id.
        this(member, memberId, null);
    }

    public MemberItem(boolean member, Long memberId, String memberNum) {
        this.member = member;
        this.memberId = memberId;
        this.memberNum = memberNum;
    }

    public Long getMemberId() {
        return memberId;
    }

    public boolean isMember() {
        return member;
    }

    public String getMemberNum() {
        return memberNum;
    }
}
