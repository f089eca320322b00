package kd.epm.eb.common.permission.membPerm;

public class MemberItem {
    private Long memberId;
    private boolean member;
    private String memberNum;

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
