// Stand-in for the host platform: the list's event for a link click; a plug-in may cancel the default open.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent source) {
        super(source);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return (HyperLinkClickEvent) getSource();
    }

    public String getFieldName() {
        return getHyperLinkClickEvent().getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
