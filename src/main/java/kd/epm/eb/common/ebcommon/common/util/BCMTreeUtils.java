package kd.epm.eb.common.ebcommon.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * Builds trees of TreeNode from flat rows ({id, parentid, number, name, type}).
 */
public class BCMTreeUtils {

    /**
     * Hangs under the node every row whose parentid is the given id (text: its name, type and
     * number kept on the node), then each one's own children, depth first; a node without
     * children is a leaf.
     */
    public static void setEntryNode(TreeNode parent, List<Map<String, String>> rows, String parentId) {
        for (Map<String, String> row : rows) {
            if (parentId == null || !parentId.equals(row.get("parentid"))) {
                continue;
            }
            TreeNode node = new TreeNode(parentId, row.get("id"), row.get("name"));
            node.setLongNumber(row.get("number"));
            node.setType(row.get("type"));
            parent.addChild(node);
            setEntryNode(node, rows, row.get("id"));
            node.setLeaf(node.getChildren() == null || node.getChildren().isEmpty());
        }
    }

    /** Opens the node and every node below it. */
    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }
}
