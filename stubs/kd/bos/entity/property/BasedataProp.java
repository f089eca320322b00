// Stand-in for the host platform: BasedataProp.
package kd.bos.entity.property;

public class BasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
}
