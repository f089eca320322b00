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
}
