/*
 * Holds the keys and target state for one status change of report processes.
 * updateReportProcessStatus matches rows on model, organisation, period, data type and version,
 * narrows them to the template ids when any are given, and then writes the state, the modify date
 * and the bill id.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.Date;
import java.util.Set;

import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * A change of the state of reports: those of the templates for the organisation in the year, data
 * type and version (the organisation seen in its view), to the state, changed at the date.
 */
public class UpdateRptProcessStatusRequest {
    /**
     * Set only through its setter; when it is left null, the update stamps the current time.
     */
    private Date modifyDate;
    private Long modelId;
    private Long entityViewId;
    /**
     * Null or empty means that every template of the organisation in that period, data type and
     * version is updated.
     */
    private Set<Long> templateIds;
    private Long entityId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;
    /**
     * A primitive, so it defaults to 0; a value of 0 leaves the existing approve bill of each
     * report untouched.
     */
    private long approveBillId;
    private BgTaskStateEnum state;

    public UpdateRptProcessStatusRequest() {
    }

    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set<Long> templateIds, Long entityId, Long periodId,
                                         Long dataTypeId, Long versionId, long approveBillId, BgTaskStateEnum state) {
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateIds = templateIds;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.approveBillId = approveBillId;
        this.state = state;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public Long getEntityId() {
        return entityId;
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

    public long getApproveBillId() {
        return approveBillId;
    }

    public BgTaskStateEnum getState() {
        return state;
    }
}
