// Stand-in for the host platform: a click on a running job's form.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public ClickEventArgs(Object source) {
        super(source);
    }
}
