package kd.epm.eb.spread.report.ruleexec.entity.request;

public class ReportRuleTaskRequest {

    private Long modelId;
    private boolean reportRuleExecRequests;
    private Long taskLogId;

    public Long getModelId() {
        return modelId;
    }

    public boolean getReportRuleExecRequests() {
        return reportRuleExecRequests;
    }

    public Long getTaskLogId() {
        return taskLogId;
    }
}
