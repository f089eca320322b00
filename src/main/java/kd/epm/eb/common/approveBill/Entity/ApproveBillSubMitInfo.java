/*
 * Serializable request for submitting reports into an approval bill. It holds the creator,
 * creating organisation, department and position, and the submit dimensions as an
 * ApproveBillSubMitDim. It also holds the report rows as ApproveBillRptTemp objects, an approval
 * note, the button key, a set of organisation ids and a report-process type. A flag marks submits
 * made from inside a bill.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ApproveBillSubMitInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long createrId;
    private ApproveBillSubMitDim submitDims;
    private List<ApproveBillRptTemp> rptTemps;
    private String approveNote;
    /**
     * This primitive flag reads false until setSubmitInApproveBill(true) is called.
     */
    private boolean submitInApproveBill;
    private String btnKey;
    private Long createOrgId;
    private Long department;
    private String position;
    private Set<Long> bailOrgIds;
    private Integer rptProcessType;

    public ApproveBillSubMitDim getSubmitDims() {
        return submitDims;
    }

    public void setSubmitDims(ApproveBillSubMitDim submitDims) {
        this.submitDims = submitDims;
    }

    public List<ApproveBillRptTemp> getRptTemps() {
        return rptTemps;
    }

    public void setRptTemps(Collection<ApproveBillRptTemp> rptTemps) {
        // A null argument or a List is stored as that same object. Any other collection is copied
        // into a new ArrayList in its iteration order; for example, a LinkedHashSet of three rows
        // becomes a three-element list in the same order.
        this.rptTemps = rptTemps == null || rptTemps instanceof List ? (List<ApproveBillRptTemp>) rptTemps
                : new ArrayList<>(rptTemps);
    }

    public String getApproveNote() {
        return approveNote;
    }

    public void setApproveNote(String approveNote) {
        this.approveNote = approveNote;
    }

    public boolean isSubmitInApproveBill() {
        return submitInApproveBill;
    }

    public void setSubmitInApproveBill(boolean submitInApproveBill) {
        this.submitInApproveBill = submitInApproveBill;
    }

    public void setBtnKey(String btnKey) {
        this.btnKey = btnKey;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public void setDepartment(Long department) {
        this.department = department;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setBailOrgIds(Set<Long> bailOrgIds) {
        this.bailOrgIds = bailOrgIds;
    }

    public void setRptProcessType(Integer rptProcessType) {
        this.rptProcessType = rptProcessType;
    }

    public void setCreaterId(Long createrId) {
        this.createrId = createrId;
    }
}
