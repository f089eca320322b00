/*
 * Groups template and organisation pairs under one model, view, period, data type and version, so
 * each pair is matched against report processes that share those keys. The scheme id and cancel
 * type are set after construction and are read when processes are created or cancelled.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

/**
 * 编制实例的请求：体系、组织视图、期间、数据类型、版本下的一组模板与组织
 */
public class BaseRptProcessRequest {
    /** 取消分配的来源 */
    public enum CancelType {
        SCHEME,
        TASK
    }

    private Long modelId;
    private Long viewId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    private List<TemplateEntityDto> templateEntities;
    /**
     * When null, saving looks up the schemes in eb_templateorg, and cancelling removes the report
     * quotes of every scheme.
     */
    private Long schemeId;
    /**
     * Null is handled like SCHEME by deleteReportProcess; only TASK takes the task-quote branch.
     */
    private CancelType cancelType;

    public BaseRptProcessRequest(Long modelId, Long viewId, Long periodId, Long dataTypeId, Long versionId,
                                 List<TemplateEntityDto> templateEntities) {
        this.modelId = modelId;
        this.viewId = viewId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        // A null list becomes an empty one, so loops over getTemplateEntities need no null check.
        this.templateEntities = templateEntities == null ? new ArrayList<>() : templateEntities;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public List<TemplateEntityDto> getTemplateEntities() {
        return templateEntities;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public CancelType getCancelType() {
        return cancelType;
    }

    public void setCancelType(CancelType cancelType) {
        this.cancelType = cancelType;
    }
}
