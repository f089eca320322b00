/*
 * Flags that describe what a reject leaves possible on a report. They say whether the report can
 * be edited or adjusted, whether the user is at the submit node or is an auditor, whether the
 * reject was on the report alone, and whether the report is the one currently being dealt with.
 * All flags start false and are set independently.
 */
package kd.epm.eb.common.approveBill.Entity;

public class RejectStatus {
    private boolean canEdit;
    private boolean canAdjust;
    private boolean submitNode;
    private boolean rejectOnReport;
    private boolean reportCurDeal;

    private boolean auditor;
    public boolean getCanAdjust() {
        return canAdjust;
    }

    public boolean isSubmitNode() {
        return submitNode;
    }

    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public boolean isReportCurDeal() {
        return reportCurDeal;
    }

    public boolean getCanEdit() {
        return canEdit;
    }

    public boolean isAuditor() {
        return auditor;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public void setCanAdjust(boolean canAdjust) {
        this.canAdjust = canAdjust;
    }

    public void setSubmitNode(boolean submitNode) {
        this.submitNode = submitNode;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        this.rejectOnReport = rejectOnReport;
    }

    public void setReportCurDeal(boolean reportCurDeal) {
        this.reportCurDeal = reportCurDeal;
    }

    public void setAuditor(boolean auditor) {
        this.auditor = auditor;
    }
}
