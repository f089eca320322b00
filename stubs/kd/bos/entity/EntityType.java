// Stand-in for the host platform: EntityType.
package kd.bos.entity;

public class EntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
