// Stand-in for the host platform: the style of a control in a layout: margin, padding and border.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds an optional margin, padding and border; toMap puts each one that is set under "m", "p" or
 * "b".
 */
public class Style implements Serializable {
    private static final long serialVersionUID = 1L;

    private Margin margin;
    private Padding padding;
    private Border border;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("m", margin.toMap());
        }
        if (padding != null) {
            map.put("p", padding.toMap());
        }
        if (border != null) {
            map.put("b", border.toMap());
        }
        return map;
    }
}
