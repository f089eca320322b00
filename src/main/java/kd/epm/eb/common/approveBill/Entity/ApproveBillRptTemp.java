/*
 * Serializable record of one report in a bill submit. It holds the template's id, name and number,
 * the report and sub-task ids, the task-list id, organisation, report type, status, approval
 * description and the bill it belongs to. ApproveBillSubMitInfo carries a list of these records.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

/**
 * Every field type must stay serializable for Java serialization of this object to succeed.
 */
public class ApproveBillRptTemp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The ids are boxed Longs that read null until set, so unboxing an unset one throws
     * NullPointerException.
     */
    private Long taskListId;
    private String status;
    private Long tempId;
    private Long rptId;
    private Long subTaskId;
    private String tempName;
    private String rptType;
    private Long orgId;
    private String approveDesc;
    private Long approveBillId;
    private String tempNumber;

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public Long getRptId() {
        return rptId;
    }

    public void setRptId(Long rptId) {
        this.rptId = rptId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public void setTempNumber(String tempNumber) {
        this.tempNumber = tempNumber;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
