// Stand-in for the host platform: a long integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(null, Long.class);
    }
}
