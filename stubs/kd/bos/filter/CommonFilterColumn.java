// Stand-in for the host platform: a column of the common filter, with its combo items and caption.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private boolean multi;
    private List<ComboItem> comboItems = new ArrayList<>();
    private LocaleString caption;

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
