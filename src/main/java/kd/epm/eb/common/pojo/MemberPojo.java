package kd.epm.eb.common.pojo;

public class MemberPojo {
    private Long memberIdLong;
    private DimensionPojo dimensionPojo;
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

    public void setDimensionPojo(DimensionPojo dimensionPojo) {
        this.dimensionPojo = dimensionPojo;
    }

    public void setMemberIdLong(Long memberIdLong) {
        this.memberIdLong = memberIdLong;
    }
}
