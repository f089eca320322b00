/*
 * Carries one report of the report workbench list between the service and the page as plain
 * properties with getters and setters, with no logic of its own. WorkbenchListDataService fills
 * the report, template, organization, range, status, submit, approval and modifier properties from
 * one eb_reportprocess row. The list query leaves the other properties at their defaults. All
 * fields are Long, String, boolean or an enum, and each of these serializes as it is.
 */
package kd.epm.eb.business.workbench.dto;

import java.io.Serializable;
import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * A report listed on the report workbench, with what the list shows of it.
 */
public class ReportEntryDto implements Serializable {
    /**
     * Kept fixed so serialized copies still read back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Tells whether the report belongs to a task or to another kind of process; the onlyTask list
     * condition keeps only the TASK ones.
     */
    private ProcessTypeEnum processType;
    /**
     * Id of the eb_reportprocess row the report was read from.
     */
    private Long reportProcessId;
    /**
     * The list query sets none of these five task and scheme ids, so they stay null until other
     * code sets them.
     */
    private Long taskPkgId;
    private Long taskId;
    private Long taskProcessId;
    private Long schemeId;
    private Long assignSchemeId;
    /**
     * Template id, number and name; the list is ordered by templateNumber.
     */
    private Long templateId;
    private String templateNumber;
    private String templateName;
    /**
     * The template type is kept as the stored text.
     */
    private String templateType;
    /**
     * Id read from template.templatecatalog.
     */
    private Long templateCategory;
    /**
     * The organization (entity) the report belongs to.
     */
    private Long entityId;
    private String entityName;
    /**
     * The ids and names of the period, version and data type of the report's range.
     */
    private Long periodId;
    private String periodName;
    private Long versionId;
    private String versionName;
    private Long datatypeId;
    private String datatypeName;
    /**
     * The raw status value of the row; the list query does not fill statusName.
     */
    private String status;
    private String statusName;
    /**
     * Submit time as yyyy-MM-dd HH:mm:ss text, not as a Date.
     */
    private String submitDate;
    private String submitUser;
    private String submitEntity;
    /**
     * The list query stores null here, not 0, when the report has no approval bill.
     */
    private Long approveBillId;
    /**
     * Bill number of the approval bill, read from approvebill.billno.
     */
    private String approveBill;
    private String approveDesc;
    /**
     * The list query does not set the audit, split-bill or reject fields.
     */
    private String auditType;
    private String auditor;
    private String splitBills;
    private String rejectOpinion;
    private String rejectHasModify;
    /**
     * Name of the last modifier, with the modify time below as yyyy-MM-dd HH:mm:ss text.
     */
    private String modifier;
    private String modifyDate;
    /**
     * False unless a caller sets it.
     */
    private boolean versionConstrast;

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    /**
     * Takes the enum the list query derives from the stored process type.
     */
    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getTaskPkgId() {
        return taskPkgId;
    }

    public void setTaskPkgId(Long taskPkgId) {
        this.taskPkgId = taskPkgId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getAssignSchemeId() {
        return assignSchemeId;
    }

    public void setAssignSchemeId(Long assignSchemeId) {
        this.assignSchemeId = assignSchemeId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateCategory() {
        return templateCategory;
    }

    public void setTemplateCategory(Long templateCategory) {
        this.templateCategory = templateCategory;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public void setDatatypeName(String datatypeName) {
        this.datatypeName = datatypeName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getSubmitUser() {
        return submitUser;
    }

    public void setSubmitUser(String submitUser) {
        this.submitUser = submitUser;
    }

    public String getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(String submitEntity) {
        this.submitEntity = submitEntity;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    /**
     * Null stands for a report without an approval bill.
     */
    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public void setApproveBill(String approveBill) {
        this.approveBill = approveBill;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getSplitBills() {
        return splitBills;
    }

    public void setSplitBills(String splitBills) {
        this.splitBills = splitBills;
    }

    public String getRejectOpinion() {
        return rejectOpinion;
    }

    public void setRejectOpinion(String rejectOpinion) {
        this.rejectOpinion = rejectOpinion;
    }

    public String getRejectHasModify() {
        return rejectHasModify;
    }

    public void setRejectHasModify(String rejectHasModify) {
        this.rejectHasModify = rejectHasModify;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public boolean isVersionConstrast() {
        return versionConstrast;
    }

    public void setVersionConstrast(boolean versionConstrast) {
        this.versionConstrast = versionConstrast;
    }
}
