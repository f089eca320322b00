// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

import java.util.Date;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public DateProp() {
        super(null, Date.class);
    }
}
