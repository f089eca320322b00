// Stand-in for the host platform: an entry of an entity; its rows are of an entry type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** An entry of this name whose rows are of a new entry type under the parent type. */
    public static EntryProp of(String name, DynamicObjectType parent) {
        EntryType itemType = new EntryType(name);
        itemType.setParent(parent);
        return new EntryProp(name, itemType);
    }
}
