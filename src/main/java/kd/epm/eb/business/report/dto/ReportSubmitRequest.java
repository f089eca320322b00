/*
 * Carries the inputs of a report submit as a plain mutable bean. It holds the model, process and
 * task list, the submitting entity and its view, the report ids, an approval note with per-report
 * notes, a flag for the metric not-null check, and extra parameters. It has no logic: each getter
 * returns the field as set, and object fields that are never set stay null.
 */
package kd.epm.eb.business.report.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ReportSubmitRequest {
    private Long modelId;
    /**
     * Defaults to false when never set.
     */
    private boolean needCheckMetricNotNull;
    private Long processId;
    /**
     * Primitive, so it reads 0 rather than null when never set, unlike the other ids.
     */
    private long submitEntityId;
    /**
     * A set, so each report id appears once; it is null until set.
     */
    private Set<Long> rptIds;
    private Long submitEntityViewId;
    private Long taskListId;
    private String approveNote;
    /**
     * Per-report notes keyed by report id, alongside the single approveNote.
     */
    private Map<Long,String> rptApproveDescMap;
    /**
     * Typed as LinkedHashMap, so callers must pass one, and extra parameters keep their insertion
     * order.
     */
    private LinkedHashMap<Object,Object> extendParamMap;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isNeedCheckMetricNotNull() {
        return needCheckMetricNotNull;
    }

    public void setNeedCheckMetricNotNull(boolean needCheckMetricNotNull) {
        this.needCheckMetricNotNull = needCheckMetricNotNull;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public long getSubmitEntityId() {
        return submitEntityId;
    }

    public void setSubmitEntityId(long submitEntityId) {
        this.submitEntityId = submitEntityId;
    }

    public Set<Long> getRptIds() {
        return rptIds;
    }

    public void setRptIds(Set<Long> rptIds) {
        this.rptIds = rptIds;
    }

    public Long getSubmitEntityViewId() {
        return submitEntityViewId;
    }

    public void setSubmitEntityViewId(Long submitEntityViewId) {
        this.submitEntityViewId = submitEntityViewId;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public String getApproveNote() {
        return approveNote;
    }

    public void setApproveNote(String approveNote) {
        this.approveNote = approveNote;
    }

    public Map<Long,String> getRptApproveDescMap() {
        return rptApproveDescMap;
    }

    public void setRptApproveDescMap(Map<Long,String> rptApproveDescMap) {
        this.rptApproveDescMap = rptApproveDescMap;
    }

    public LinkedHashMap<Object,Object> getExtendParamMap() {
        return extendParamMap;
    }

    public void setExtendParamMap(LinkedHashMap<Object,Object> extendParamMap) {
        this.extendParamMap = extendParamMap;
    }
}
