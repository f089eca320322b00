// Stand-in for the host platform: a message for the message center: who gets it, from whom, what.
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> userIds = new ArrayList<>();
    private Long senderId;
    private String title;
    private String type;
    private String entityNumber;
    private String pubaccNumber;
    private String contentUrl;
    private Date sendTime;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    @Override
    public String toString() {
        return "message " + (title != null ? title : messageTitle == null ? null : messageTitle.getLocaleValue())
                + (messageContent == null ? "" : ": " + messageContent.getLocaleValue()) + " from " + senderId + " to " + userIds + (entityNumber == null ? "" : " (" + entityNumber + ")");
    }
}
