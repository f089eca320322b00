package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.util.ArrayList;
import java.util.List;

public class ReportRuleTaskRequest {

    private Long modelId;
    private List<ReportRuleExecRequest> reportRuleExecRequests = new ArrayList<>();
    private Long taskLogId;

    public Long getModelId() {
        return modelId;
    }

    public List<ReportRuleExecRequest> getReportRuleExecRequests() {
        return reportRuleExecRequests;
    }

    public Long getTaskLogId() {
        return taskLogId;
    }
}
