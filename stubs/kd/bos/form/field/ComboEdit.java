// Stand-in for the host platform: the editor of a combo field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        state(getKey() + ".items", comboItems);
    }

    public void setComboInputable(boolean inputable) {
        state(getKey() + ".inputable", inputable);
    }
}
