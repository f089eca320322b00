// Stand-in for the host platform: builds the style of a grid's rows, sent to the client.
package kd.bos.form.builder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {
    private int[] rows = new int[0];
    private String backColor;
    private final Map<String, Object> style = new LinkedHashMap<>();

    public ListRowStyleBuilder setRows(int[] rows) {
        this.rows = rows.clone();
        return this;
    }

    public ListRowStyleBuilder setBackColor(String backColor) {
        this.backColor = backColor;
        return this;
    }

    public ListRowStyleBuilder buildStyle() {
        style.put("bc", backColor);
        return this;
    }

    public Map<String, Object> build() {
        style.put("rows", Arrays.toString(rows));
        return style;
    }

    /** Sends the style to the grid with this key. */
    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.invokeControlMethod(key, "setRowStyle", build());
    }
}
