package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

/** A reject opinion written on a report of a bill: when, by whom, at which node, and whether it rejected the report alone. */
public class RejectOpinionRecord {
    private Date time;
    private boolean rejectOnReport;
    private Long userId;
    private String nodeId;
    private String opinion;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        this.rejectOnReport = rejectOnReport;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }
}
