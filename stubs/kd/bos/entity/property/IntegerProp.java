// Stand-in for the host platform: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        super(null, Integer.class);
    }
}
