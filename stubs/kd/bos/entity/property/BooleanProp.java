// Stand-in for the host platform: a check box field (false on new data).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        super(null, Boolean.class);
    }
}
