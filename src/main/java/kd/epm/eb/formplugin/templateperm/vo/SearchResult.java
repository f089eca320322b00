package kd.epm.eb.formplugin.templateperm.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** The hits of a tree search with a cursor on the current one; it is cached between steps. */
public class SearchResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<TreeNode> nodes;
    private int index = -1;

    public SearchResult(List<TreeNode> nodes) {
        this.nodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
    }

    /** Moves the cursor by step (1 forward, -1 back) and gives the hit there; null past either end, and the cursor stays. */
    public TreeNode next(int step) {
        int target = index + step;
        if (target < 0 || target >= nodes.size()) {
            return null;
        }
        index = target;
        return nodes.get(index);
    }

    /** The hit that was current before the last step of the given size, or null. */
    public TreeNode pre(int step) {
        int target = index - step;
        if (target < 0 || target >= nodes.size()) {
            return null;
        }
        return nodes.get(target);
    }
}
