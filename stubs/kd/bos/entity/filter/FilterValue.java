// Stand-in for the host platform: a value of a filter row.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
