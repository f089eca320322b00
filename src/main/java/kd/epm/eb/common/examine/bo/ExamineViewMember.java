package kd.epm.eb.common.examine.bo;

public class ExamineViewMember {
    private String memberNum;

    public String getMemberNum() {
        return memberNum;
    }
}
