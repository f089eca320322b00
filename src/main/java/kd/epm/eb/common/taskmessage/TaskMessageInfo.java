package kd.epm.eb.common.taskmessage;

import kd.bos.dataentity.entity.ILocaleString;

public class TaskMessageInfo {
    private long senderId;
    private long receiverId;

    private ILocaleString messageContent;
    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }
}
