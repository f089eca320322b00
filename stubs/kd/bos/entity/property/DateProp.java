// Stand-in for the host platform: DateProp.
package kd.bos.entity.property;

public class DateProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty {
}
