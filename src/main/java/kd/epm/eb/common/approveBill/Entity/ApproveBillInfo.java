/*
 * Serializable bean that describes one approval bill for the report side. It holds the bill's id,
 * number, status and current workflow node, and whether it is a central bill together with its
 * central organisation. It also holds the budget organisation, period, version, data type,
 * organisation view and templates the bill covers. Every field starts as null or false and is
 * written only through setters.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Set;

public class ApproveBillInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds whatever code the caller sets; nothing here checks it against a list of values.
     */
    private String billStatus;
    private Long billId;
    private String nodeId;
    private boolean centralBill;
    private String status4Rpt;
    private Long centralOrgId;
    private Long budgetOrgId;
    private Long periodId;
    private Long versionId;
    private Long dataTypeId;
    private Long fid;
    private Long orgViewId;
    private String billNo;
    /**
     * setTemplates keeps the caller's set by reference rather than copying it, so later changes to
     * that set show through getTemplates. The set must itself be serializable for this bean to
     * serialize.
     */
    private Set<Long> templates;

    public Long getBillId() {
        return billId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Because it is a primitive, an unset bean reads false here rather than null, unlike the Long
     * ids.
     */
    public boolean isCentralBill() {
        return centralBill;
    }

    public String getStatus4Rpt() {
        return status4Rpt;
    }

    public Long getCentralOrgId() {
        return centralOrgId;
    }

    public Long getBudgetOrgId() {
        return budgetOrgId;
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

    public Long getFid() {
        return fid;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public String getBillNo() {
        return billNo;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public String getBillStatus() {
        return billStatus;
    }
    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public void setCentralBill(boolean centralBill) {
        this.centralBill = centralBill;
    }

    public void setBudgetOrgId(Long budgetOrgId) {
        this.budgetOrgId = budgetOrgId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setStatus4Rpt(String status4Rpt) {
        this.status4Rpt = status4Rpt;
    }

    public void setCentralOrgId(Long centralOrgId) {
        this.centralOrgId = centralOrgId;
    }
}
