// Stand-in for the host platform: MulBasedataProp.
package kd.bos.entity.property;

public class MulBasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty implements kd.bos.dataentity.metadata.ICollectionProperty {
}
