// Stand-in for the host platform: a drop-down field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems = new ArrayList<>();
    private Object defValue;

    public ComboProp() {
        super(null, String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The value new data gets (the metadata's default), or null. */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
