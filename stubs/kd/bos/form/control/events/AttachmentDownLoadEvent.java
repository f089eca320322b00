// Stand-in for the host platform: a download from an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AttachmentDownLoadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object targetAttachments;

    public AttachmentDownLoadEvent(Object source, Object targetAttachments) {
        super(source);
        this.targetAttachments = targetAttachments;
    }

    public Object getTargetAttachments() {
        return targetAttachments;
    }
}
