package kd.epm.eb.business.tree;

import kd.bos.entity.tree.TreeNode;

/**
 * A node of the trees the budgeting pages build.
 */
public class EbTreeNode extends TreeNode {
    private static final long serialVersionUID = 1L;

    public EbTreeNode() {
        super();
    }
}
