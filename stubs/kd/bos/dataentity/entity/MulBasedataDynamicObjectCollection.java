// Stand-in for the host platform: the value of a field that refers to several base data records.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
