// Stand-in for the host platform: an item of a list of choices: its value and its text.
package kd.bos.entity;

import java.io.Serializable;

public class ValueTextItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String value;
    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    @Override
    public String toString() {
        return value + "=" + text;
    }
}
