// Stand-in for the host platform: the metadata of a combo field, with its items.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboItem;

public class ComboField extends Field<ComboProp> {
    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }
}
