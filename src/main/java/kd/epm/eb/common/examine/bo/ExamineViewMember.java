package kd.epm.eb.common.examine.bo;

import java.util.Objects;

/** A member an examine formula refers to: its number, and the view it is read in (null: none). */
public class ExamineViewMember {
    private String memberNum;
    private Long viewId;

    public ExamineViewMember(String memberNum, Long viewId) {
        this.memberNum = memberNum;
        this.viewId = viewId;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public Long getViewId() {
        return viewId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ExamineViewMember && Objects.equals(memberNum, ((ExamineViewMember) other).memberNum)
                && Objects.equals(viewId, ((ExamineViewMember) other).viewId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberNum, viewId);
    }
}
