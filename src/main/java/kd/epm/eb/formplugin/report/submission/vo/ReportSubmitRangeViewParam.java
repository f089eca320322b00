/*
 * Carries the settings that a batch submit range view is opened with. The constructor fixes how
 * the submit started, plus the model, business model, org view, period, version and data type. The
 * scheme, assignment, chosen orgs, id map, task list, role, task ids and entry type are optional
 * and are set afterwards through setters.
 */
package kd.epm.eb.formplugin.report.submission.vo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;

/**
 * What the submit range view is opened with: how the batch submit started, the model, business
 * model, org view, period, version and data type, and the orgs, reports and tasks chosen.
 */
public class ReportSubmitRangeViewParam implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable when fields are added compatibly. Change it
     * only for an incompatible change.
     */
    private static final long serialVersionUID = 1L;

    private ReportSubmitTypeEnum reportSubmitTypeEnum;
    private Long modelId;
    private Long bizModelId;
    private Long orgViewId;
    private Long periodId;
    private Long versionId;
    private Long dataTypeId;
    private Long schemeId;
    private Long schemeAssignId;
    private Set<Long> selectedOrgIds;
    private Map<Long, Set<Long>> selectEntityReportProcessMap;
    private Long taskListId;
    private String role;
    private Set<Long> taskIds;
    /**
     * Typed as ProcessTypeEnum, so it is separate from reportSubmitTypeEnum and is set only
     * through its setter.
     */
    private ProcessTypeEnum reportSubmitEnterEnum;


    /**
     * Fills the seven fields that have no setter. Every other field stays null until its setter is
     * called.
     */
    public ReportSubmitRangeViewParam(ReportSubmitTypeEnum reportSubmitTypeEnum, Long modelId, Long bizModelId,
            Long orgViewId, Long periodId, Long versionId, Long dataTypeId) {
        this.reportSubmitTypeEnum = reportSubmitTypeEnum;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.orgViewId = orgViewId;
        this.periodId = periodId;
        this.versionId = versionId;
        this.dataTypeId = dataTypeId;
    }

    public ReportSubmitTypeEnum getReportSubmitTypeEnum() {
        return reportSubmitTypeEnum;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public Set<Long> getSelectedOrgIds() {
        return selectedOrgIds;
    }

    /**
     * Keeps the given set itself, not a copy, so later changes by the caller show through
     * getSelectedOrgIds.
     */
    public void setSelectedOrgIds(Set<Long> selectedOrgIds) {
        this.selectedOrgIds = selectedOrgIds;
    }

    public Map<Long, Set<Long>> getSelectEntityReportProcessMap() {
        return selectEntityReportProcessMap;
    }

    /**
     * Stores the map as given. Neither keys nor value sets are checked, and null is accepted.
     */
    public void setSelectEntityReportProcessMap(Map<Long, Set<Long>> selectEntityReportProcessMap) {
        this.selectEntityReportProcessMap = selectEntityReportProcessMap;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Set<Long> getTaskIds() {
        return taskIds;
    }

    /**
     * Like the other setters, this stores the reference as given, so a null set stays null.
     */
    public void setTaskIds(Set<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public ProcessTypeEnum getReportSubmitEnterEnum() {
        return reportSubmitEnterEnum;
    }

    public void setReportSubmitEnterEnum(ProcessTypeEnum reportSubmitEnterEnum) {
        this.reportSubmitEnterEnum = reportSubmitEnterEnum;
    }
}
