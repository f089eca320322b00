// Stand-in for the host platform: one approval record: who decided what, where and when.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getActivityId();

    String getActivityName();

    String getBusinessKey();

    Long getUserId();

    String getMessage();

    String getDecisionType();

    String getTime();

    Long getFormatTime();
}
