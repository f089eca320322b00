/*
 * Carries one row of the task list between the code that fills it and the code that shows it. Its
 * getters and setters store and return values as given, with no checks and no derived values.
 * Object fields stay null until set, and the two counts start at zero. The class is Serializable
 * and every field type is serializable too, so an instance serializes whole.
 */
package kd.epm.eb.formplugin.task.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the my-task list: the task, its org and template, and the report process state.
 */
public class TaskReportDto implements Serializable {

    /**
     * Java serialization checks this id, so bytes written under a different value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Id of the report process the row stands for. It is separate from taskProcessId below; the
     * two are set independently and nothing here ties one to the other.
     */
    private Long reportProcessId;
    private String taskState;
    /**
     * The submit time is kept as text, unlike the Date fields below, so a reader gets back exactly
     * the format the caller wrote.
     */
    private String submitDate;
    private String submitUserName;
    private String submitEntityName;
    private String approveBillNo;
    private String approveDesc;
    private Long taskId;
    private String taskName;
    private Long taskPackageId;
    private String taskPackageName;
    /**
     * startDate and endDate hold Date objects by reference: the getters return the stored
     * instance, so changing a returned Date changes this row too.
     */
    private Date startDate;
    private Date endDate;
    private Long orgId;
    private String orgName;
    private String taskType;
    private String periodName;
    private String dataTypeName;
    private String versionName;
    private Long templateId;
    private String templateName;
    private String templateNumber;
    private String templateType;
    /**
     * Counts are primitive ints, so an unset count reads as 0, not null, and cannot be told apart
     * from a real zero.
     */
    private int executableCount;
    private int completedCount;
    private String executorName;
    /**
     * Id of the task process, held apart from reportProcessId above.
     */
    private Long taskProcessId;
    private Date modifyDate;

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public String getTaskState() {
        return taskState;
    }

    public void setTaskState(String taskState) {
        this.taskState = taskState;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public void setSubmitEntityName(String submitEntityName) {
        this.submitEntityName = submitEntityName;
    }

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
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

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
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

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public int getExecutableCount() {
        return executableCount;
    }

    public void setExecutableCount(int executableCount) {
        this.executableCount = executableCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public String getExecutorName() {
        return executorName;
    }

    public void setExecutorName(String executorName) {
        this.executorName = executorName;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    /**
     * Stores the given Date itself, not a copy, as the other Date setters do.
     */
    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
