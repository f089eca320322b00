// Stand-in for the host platform: a custom control of a form; it keeps the last data sent to the client and
// shows it as the control's state "data".
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        state(getKey() + ".data", data);
    }

    @Override
    public String toString() {
        return getKey() + ": " + data;
    }
}
