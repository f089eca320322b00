/*
 * Carries one transferable task between the code that collects it and the code that shows or saves
 * it. Fields are read and written through getters and setters with no checks; only templateIds
 * starts filled, as an empty set. Object fields stay null until set, and the two sequence numbers
 * start at zero. The state is held three ways, as code, name and SubTaskStatusEnum, and the
 * setters keep them independent, so a caller that changes one must set the others itself.
 */
package kd.epm.eb.formplugin.task.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

/**
 * One task to transfer to another executor: task, org, template, executors and supervisors.
 */
public class TaskTransferDto implements Serializable {

    /**
     * Java serialization checks this id, so instances serialized under another value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long taskPackageId;
    private String taskPackageName;
    /**
     * Sequence numbers are primitive ints, so an unset one reads as 0 and sorts before any
     * positive sequence.
     */
    private int taskPackageSeq;
    private int taskSeq;
    private String taskName;
    private Long orgId;
    private String orgName;
    private Long templateId;
    private String templateName;
    /**
     * Starts as an empty HashSet so callers can add ids through getTemplateIds without a null
     * check. It sits beside the single templateId, and neither one updates the other.
     */
    private Set<Long> templateIds = new HashSet<>(16);
    private String taskStateCode;
    private String taskStateName;
    /**
     * Being an enum, this field serializes as its constant name, so reading it back needs that
     * constant to exist.
     */
    private SubTaskStatusEnum subTaskStatus;
    private String periodName;
    /**
     * Executor and supervisor ids are each held as one string next to the matching names; this
     * class neither parses nor checks them.
     */
    private String executorIds;
    private String executorNames;
    private String supervisorIds;
    private String supervisorNames;
    private String modifierName;
    private Date modifyDate;
    private Date startData;
    private Date endDate;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskPackageId() {
        return taskPackageId;
    }

    public void setTaskPackageId(Long taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public String getTaskPackageName() {
        return taskPackageName;
    }

    public void setTaskPackageName(String taskPackageName) {
        this.taskPackageName = taskPackageName;
    }

    public int getTaskPackageSeq() {
        return taskPackageSeq;
    }

    public void setTaskPackageSeq(int taskPackageSeq) {
        this.taskPackageSeq = taskPackageSeq;
    }

    public int getTaskSeq() {
        return taskSeq;
    }

    public void setTaskSeq(int taskSeq) {
        this.taskSeq = taskSeq;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    /**
     * Returns the live set, not a copy: adding to it changes this object.
     */
    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    /**
     * Stores the given set as is. A null argument replaces the initial empty set, after which
     * getTemplateIds returns null.
     */
    public void setTemplateIds(Set<Long> templateIds) {
        this.templateIds = templateIds;
    }

    public String getTaskStateCode() {
        return taskStateCode;
    }

    public void setTaskStateCode(String taskStateCode) {
        this.taskStateCode = taskStateCode;
    }

    public String getTaskStateName() {
        return taskStateName;
    }

    public void setTaskStateName(String taskStateName) {
        this.taskStateName = taskStateName;
    }

    public SubTaskStatusEnum getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(SubTaskStatusEnum subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getExecutorIds() {
        return executorIds;
    }

    public void setExecutorIds(String executorIds) {
        this.executorIds = executorIds;
    }

    public String getExecutorNames() {
        return executorNames;
    }

    public void setExecutorNames(String executorNames) {
        this.executorNames = executorNames;
    }

    public String getSupervisorIds() {
        return supervisorIds;
    }

    public void setSupervisorIds(String supervisorIds) {
        this.supervisorIds = supervisorIds;
    }

    public String getSupervisorNames() {
        return supervisorNames;
    }

    public void setSupervisorNames(String supervisorNames) {
        this.supervisorNames = supervisorNames;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Date getStartData() {
        return startData;
    }

    public void setStartData(Date startData) {
        this.startData = startData;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
