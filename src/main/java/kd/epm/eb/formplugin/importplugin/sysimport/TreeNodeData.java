/*
 * Immutable result of a tree query in one of two shapes: a root with a map of all loaded nodes for
 * a first load, or a flat list of nodes under an expanded parent. Fields of the other shape stay
 * null, and the no-argument form leaves all three null when nothing was loaded.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeData {

    private final TreeNode root;
    /**
     * Keyed by node id; it includes the root.
     */
    private final Map<String, TreeNode> allNodeMap;
    private final List<TreeNode> children;


    public TreeNodeData() {
        this.root = null;
        this.allNodeMap = null;
        this.children = null;
    }

    public TreeNodeData(TreeNode root, Map<String, TreeNode> allNodeMap) {
        this.root = root;
        this.allNodeMap = allNodeMap;
        this.children = null;
    }

    public TreeNodeData(List<TreeNode> children) {
        this.root = null;
        this.allNodeMap = null;
        this.children = children;
    }

    public TreeNode getRoot() {
        return root;
    }

    public Map<String, TreeNode> getAllNodeMap() {
        return allNodeMap;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
