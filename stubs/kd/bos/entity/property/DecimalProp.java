// Stand-in for the host platform: a decimal field (its value a BigDecimal).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        super(null, BigDecimal.class);
    }
}
