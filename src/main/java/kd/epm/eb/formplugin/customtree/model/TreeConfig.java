package kd.epm.eb.formplugin.customtree.model;

import java.io.Serializable;
import java.util.Map;

/**
 * How the custom tree control shows its nodes: expanded or not, the node in focus, and the tags
 * by name.
 */
public class TreeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean defaultExpandAll;
    private String currentNodeKey;
    private Map<String, NodeTag> tag;

    public boolean isDefaultExpandAll() {
        return defaultExpandAll;
    }

    public void setDefaultExpandAll(boolean defaultExpandAll) {
        this.defaultExpandAll = defaultExpandAll;
    }

    public String getCurrentNodeKey() {
        return currentNodeKey;
    }

    public void setCurrentNodeKey(String currentNodeKey) {
        this.currentNodeKey = currentNodeKey;
    }

    public Map<String, NodeTag> getTag() {
        return tag;
    }

    public void setTag(Map<String, NodeTag> tag) {
        this.tag = tag;
    }
}
