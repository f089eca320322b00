// Stand-in for the host platform: the description of a list column, by its key.
package kd.bos.entity.list.column;

import java.io.Serializable;

public abstract class AbstractColumnDesc implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
