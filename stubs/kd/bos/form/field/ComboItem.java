// Stand-in for the host platform: an item of a combo field: a value and its caption.
package kd.bos.form.field;

import java.io.Serializable;

public class ComboItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value;

    public ComboItem() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
