// Stand-in for the host platform: the value of a filter on a multi-select reference field.
package kd.bos.orm.query;

import java.io.Serializable;

public class MultiBaseDataFilterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object value;

    public MultiBaseDataFilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
