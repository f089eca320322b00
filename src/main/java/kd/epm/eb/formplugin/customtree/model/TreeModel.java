package kd.epm.eb.formplugin.customtree.model;

import java.io.Serializable;
import java.util.List;

/**
 * What the custom tree control shows: its top nodes and its config.
 */
public class TreeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Node> data;
    private TreeConfig config;

    public List<Node> getData() {
        return data;
    }

    public void setData(List<Node> data) {
        this.data = data;
    }

    public TreeConfig getConfig() {
        return config;
    }

    public void setConfig(TreeConfig config) {
        this.config = config;
    }
}
