// Stand-in for the host platform: a list of data entities of one type, such as the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }

    /** Adds a new empty row of this collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
