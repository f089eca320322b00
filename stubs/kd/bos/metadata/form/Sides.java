// Stand-in for the host platform: the four sides of a margin, padding or border, as the client gets them.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class Sides implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("t", top);
    }

    public void setRight(String right) {
        sides.put("r", right);
    }

    public void setBottom(String bottom) {
        sides.put("b", bottom);
    }

    public void setLeft(String left) {
        sides.put("l", left);
    }

    Map<String, String> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
