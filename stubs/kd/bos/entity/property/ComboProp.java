// Stand-in for the host platform: a drop-down field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(null, String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
