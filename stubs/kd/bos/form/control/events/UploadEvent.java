// Stand-in for the host platform: an upload to (or removal from) an attachment panel; a listener may cancel it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object[] urls;
    private boolean cancel;
    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
