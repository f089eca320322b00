package kd.epm.eb.common.approveBill.Entity;

public class RejectOpinionRecord {
    private String time;
    private boolean rejectOnReport;
    private Long userId;
    private String nodeId;
    private String opinion;

    public String getTime() {
        return time;
    }

    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public Long getUserId() {
        return userId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getOpinion() {
        return opinion;
    }
}
