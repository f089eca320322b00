// Stand-in for the host platform: the event before a form closes; a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
