// Stand-in for the host platform: the editor of a text field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.events.InputFocusListener;

public class TextEdit extends FieldEdit {
    private final List<InputFocusListener> focusListeners = new ArrayList<>();
    private boolean fireFocus;

    public void addInputFocusListener(InputFocusListener listener) {
        focusListeners.add(listener);
        fireFocus = true;
    }

    /** Whether the editor tells its listeners when it gets the focus. */
    public boolean isFireFocus() {
        return fireFocus;
    }

    public void addTips(Tips tips) {
        state(getKey() + ".tips", tips);
    }
}
