// Stand-in for the host platform: DynamicLocaleProperty.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicSimpleProperty {
}
