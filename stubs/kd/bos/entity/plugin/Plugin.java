// Stand-in for the host platform: a plug-in registered on a form: its class and whether it is on.
package kd.bos.entity.plugin;

import java.io.Serializable;

public class Plugin implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final boolean enabled;

    public Plugin(String className, boolean enabled) {
        this.className = className;
        this.enabled = enabled;
    }

    public String getClassName() {
        return className;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
