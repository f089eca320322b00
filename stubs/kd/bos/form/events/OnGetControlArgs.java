// Stand-in for the host platform: the host asking the plug-ins for a custom control.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
