// Stand-in for the host platform: IntegerProp.
package kd.bos.entity.property;

public class IntegerProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty {
}
