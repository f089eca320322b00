// Stand-in for the host platform: the event before a control's click; a listener may cancel it.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
