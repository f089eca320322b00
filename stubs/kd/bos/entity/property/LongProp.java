// Stand-in for the host platform: LongProp.
package kd.bos.entity.property;

public class LongProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty {
}
