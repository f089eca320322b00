// Stand-in for the host platform: the type of a business entity or of one of its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    public void registerSimpleProperty(DynamicProperty property) {
        registerProperty(property);
    }
}
