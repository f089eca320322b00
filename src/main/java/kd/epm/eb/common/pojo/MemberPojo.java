package kd.epm.eb.common.pojo;

public class MemberPojo {
    private String memberNumberString;
    private Long viewIdLong;

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public void setMemberNumberString(String memberNumberString) {
        this.memberNumberString = memberNumberString;
    }

    public void setViewIdLong(Long viewIdLong) {
        this.viewIdLong = viewIdLong;
    }
}
