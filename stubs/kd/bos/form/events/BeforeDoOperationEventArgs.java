// Stand-in for the host platform: the event before a form operation runs; its source is the operation, a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
