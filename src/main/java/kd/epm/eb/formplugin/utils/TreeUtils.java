package kd.epm.eb.formplugin.utils;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * Helpers of tree controls.
 */
public final class TreeUtils {

    private TreeUtils() {
    }

    /** Opens the root of the tree so its first level shows. */
    public static void expandRoot(TreeView tree, TreeNode root) {
        if (tree == null || root == null) {
            return;
        }
        root.setIsOpened(true);
        tree.expand(root.getId());
    }
}
