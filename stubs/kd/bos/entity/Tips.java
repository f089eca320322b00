// Stand-in for the host platform: a tip shown beside a control.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {
    private static final long serialVersionUID = 1L;

    private String type;
    private LocaleString title;
    private String triggerType;
    private LocaleString content;
    private String place;
    private boolean isConfirm;
    private boolean showIcon;

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    @Override
    public String toString() {
        return "tip(" + type + ", " + triggerType + ", " + place + (isConfirm ? ", confirm" : "") + (showIcon ? ", icon" : "") + "): " + (title == null ? "" : title + " - ") + content;
    }
}
