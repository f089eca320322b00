// Stand-in for the host platform: the editor of a radio button of a group.
package kd.bos.form.field;

public class RadioEdit extends FieldEdit {
    /** The value of the radio group the button belongs to. */
    public String getItems() {
        Object value = getModel() == null ? null : getModel().getValue(getFieldKey());
        return value == null ? null : value.toString();
    }
}
