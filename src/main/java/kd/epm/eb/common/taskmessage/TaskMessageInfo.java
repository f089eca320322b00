package kd.epm.eb.common.taskmessage;

public class TaskMessageInfo {
    private long senderId;
    private long receiverId;

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }
}
