/*
 * Plain mutable bean that describes one change to a report for ReportUpdateServiceHelper: the
 * report, its new status, and the submitting entity, user and approval bill.
 */
package kd.epm.eb.business.report.reportupdate;

public class ReportUpdateRequest {
    /**
     * The key the helper uses to find the report; when several requests share an id, the last one
     * wins.
     */
    private long reportId;
    /**
     * Null keeps the report's current status.
     */
    private String reportStatus;
    private String operateKey;
    /**
     * These primitive ids read 0 when never set, which the helper stores as an empty reference,
     * clearing the field.
     */
    private long submitEntityId;
    private long submitUserId;
    private long approveBillId;

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public long getSubmitEntityId() {
        return submitEntityId;
    }

    public void setSubmitEntityId(long submitEntityId) {
        this.submitEntityId = submitEntityId;
    }

    public long getSubmitUserId() {
        return submitUserId;
    }

    public void setSubmitUserId(long submitUserId) {
        this.submitUserId = submitUserId;
    }

    public long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(long approveBillId) {
        this.approveBillId = approveBillId;
    }
}
