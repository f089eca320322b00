/*
 * Carries one message from a sender id to a receiver id with localized text. It is built either
 * empty, for filling through setters, or all at once by the three-argument constructor.
 */
package kd.epm.eb.common.taskmessage;

import kd.bos.dataentity.entity.ILocaleString;

/** A message to a task's executor: who sends it, who receives it, and its text. */
public class TaskMessageInfo {
    private long senderId;
    private long receiverId;

    private ILocaleString messageContent;

    public TaskMessageInfo() {
    }

    public TaskMessageInfo(Long senderId, Long receiverId, ILocaleString messageContent) {
        // A null id becomes 0 because the fields are primitive long and unboxing a null Long would
        // throw NullPointerException; 0 then stands for an id not given.
        this.senderId = senderId == null ? 0L : senderId;
        this.receiverId = receiverId == null ? 0L : receiverId;
        this.messageContent = messageContent;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }
}
