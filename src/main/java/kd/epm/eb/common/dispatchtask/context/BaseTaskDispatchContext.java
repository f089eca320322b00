package kd.epm.eb.common.dispatchtask.context;

import java.io.Serializable;

/**
 * What every dispatch job of a task works in: the task package (eb_tasklist) of the task, with its
 * model, business model, organisation view, year, version and data type, and the user who starts it.
 */
public class BaseTaskDispatchContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long bizModelId;
    private Long taskListId;
    private Long orgViewId;
    private Long yearId;
    private Long versionId;
    private Long dataTypeId;
    private Long userId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
