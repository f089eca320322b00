// Stand-in for the host platform: the editor of a radio button of a group.
package kd.bos.form.field;

import kd.bos.launcher.Launcher;

public class RadioEdit extends FieldEdit {
    /** The value of the option that the button stands for, as the form's layout gives it. */
    public String getItems() {
        return getView() == null ? null : Launcher.radioOption(getView().getFormShowParameter().getFormId(), getFieldKey());
    }
}
