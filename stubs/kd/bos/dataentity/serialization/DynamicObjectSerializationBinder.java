// Stand-in for the host platform: binds serialized data entities to their type.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    private final DynamicObjectType type;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    DynamicObjectType getType() {
        return type;
    }
}
