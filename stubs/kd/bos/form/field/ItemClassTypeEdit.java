// Stand-in for the host platform: the editor of a field that names the type of another.
package kd.bos.form.field;

import java.util.List;

public class ItemClassTypeEdit extends FieldEdit {

    /** The entity types the field can refer to. */
    public void setComboItems(List<ComboItem> comboItems) {
        state(getKey() + ".items", comboItems);
    }
}
