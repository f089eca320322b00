// Stand-in for the host platform: a saved filter scheme of a list: its id, whether it is the default, and its content (JSON).
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private boolean isDefault;
    private String scheme;

    public FilterScheme() {
    }

    public FilterScheme(String id, boolean isDefault, String scheme) {
        this.id = id;
        this.isDefault = isDefault;
        this.scheme = scheme;
    }

    public String getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getScheme() {
        return scheme;
    }
}
