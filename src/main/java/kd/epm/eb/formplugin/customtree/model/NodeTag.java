package kd.epm.eb.formplugin.customtree.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the nodes of one tag look like and offer: an icon and the operations of their menu, each
 * {"name": shown text, "key": event sent back, "type": "group" or "leaf"}.
 */
public class NodeTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String icon;
    private List<Map<String, String>> ops = new ArrayList<>(4);

    public NodeTag() {
    }

    public NodeTag(String name, String icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public List<Map<String, String>> getOps() {
        return ops;
    }

    public void addOp(Map<String, String> op) {
        ops.add(op);
    }

    public static Map<String, String> op(String name, String key, String type) {
        Map<String, String> op = new HashMap<>(4);
        op.put("name", name);
        op.put("key", key);
        op.put("type", type);
        return op;
    }
}
