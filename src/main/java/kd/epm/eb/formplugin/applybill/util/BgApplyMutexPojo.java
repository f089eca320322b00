package kd.epm.eb.formplugin.applybill.util;

/** Who holds an apply bill open: the bill's number and the user's id, IP and name. */
public class BgApplyMutexPojo {
    private String approvalId;
    private String userId;
    private String userIP;
    private String userName;

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserIP() {
        return userIP;
    }

    public void setUserIP(String userIP) {
        this.userIP = userIP;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
