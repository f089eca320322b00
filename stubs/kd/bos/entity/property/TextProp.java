// Stand-in for the host platform: TextProp.
package kd.bos.entity.property;

public class TextProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty {
}
