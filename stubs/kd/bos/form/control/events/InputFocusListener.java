// Stand-in for the host platform: listens to a field getting the focus.
package kd.bos.form.control.events;

public interface InputFocusListener {
    void inputFocus(FireFocusEvent e);
}
