package kd.epm.eb.common.utils;

import kd.bos.entity.tree.TreeNode;

/** Helpers of the host's tree nodes. */
public class EpmTreeUtils {

    /** Opens the node and every node below it. */
    public static void spreadAllNode(TreeNode node) {
        if (node == null) {
            return;
        }
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                spreadAllNode(child);
            }
        }
    }
}
