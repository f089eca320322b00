// Stand-in for the host platform: a field that refers to several records of a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
}
