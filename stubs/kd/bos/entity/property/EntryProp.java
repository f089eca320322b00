// Stand-in for the host platform: EntryProp.
package kd.bos.entity.property;

public class EntryProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty implements kd.bos.dataentity.metadata.ICollectionProperty {
}
