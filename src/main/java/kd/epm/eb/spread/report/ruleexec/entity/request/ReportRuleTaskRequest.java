/*
 * Bundles a rule-run task (model id, task log id and the per-report requests) into a value fixed
 * at construction, since the class has no setters.
 */
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.util.ArrayList;
import java.util.List;

/** A task that runs the rules of reports: the model, the task log and the reports. */
public class ReportRuleTaskRequest {

    /**
     * A null request list is swapped for a new empty one, so getReportRuleExecRequests never
     * returns null. A non-null list is kept as passed and stays shared with the caller.
     */
    public ReportRuleTaskRequest(Long modelId, Long taskLogId, List<ReportRuleExecRequest> reportRuleExecRequests) {
        this.modelId = modelId;
        this.taskLogId = taskLogId;
        this.reportRuleExecRequests = reportRuleExecRequests == null ? new ArrayList<>() : reportRuleExecRequests;
    }


    private Long modelId;
    /**
     * The initializer runs before the constructor body, which always assigns this field again, so
     * the list seen afterwards is the one the constructor chose.
     */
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
