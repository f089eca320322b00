// Stand-in for the host platform: the plug-ins of an open form, in the order the host calls them.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public void registerPlugin(IFormPlugin plugin) {
        plugIns.add(plugin);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    /** The plug-in of this class name, or null. */
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugIns) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }
}
