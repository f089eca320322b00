/*
 * Carries a batch examine check request: the executor, the model, one check range per report,
 * variable values, the trigger event and the process type. Each field is filled through its own
 * setter, and this class has no getters. Unlike SingleExamineCheckRequest, which holds one
 * ReportCheckRange, it holds a list of them.
 */
package kd.epm.eb.common.examine.request;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import java.util.List;
import java.util.Map;

public class MultiExamineCheckRequest {
    private Long executorId;
    private Long modelId;
    /**
     * Holds one entry per report in the batch, stored as the list passed in.
     */
    private List<ReportCheckRange> reportCheckRangeList;
    /**
     * Holds two levels of string-keyed maps, kept exactly as passed to setVarValues.
     */
    private Map<String, Map<String, String>> varValues;

    private TriggerEventEnum triggerEvent;
    private ProcessTypeEnum processTypeEnum;
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setReportCheckRangeList(List<ReportCheckRange> reportCheckRangeList) {
        this.reportCheckRangeList = reportCheckRangeList;
    }

    public void setVarValues(Map<String, Map<String, String>> varValues) {
        this.varValues = varValues;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }
}
