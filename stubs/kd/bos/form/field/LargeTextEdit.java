// Stand-in for the host platform: the editor of a large text field.
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends TextEdit {
    /** What the host does when the user opens the text's detail: it shows the whole text in a popup. */
    public void detailClick(Map<String, Object> args) {
        state(getKey() + ".detail", args);
    }
}
