// Stand-in for the host platform: the type of a data entity, named after its entity.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
