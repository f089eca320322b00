package kd.epm.eb.common.workbench;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/** The trees of the report workbench's pages. */
public class WorkbenchTreeHelper {

    private static final WorkbenchTreeHelper INSTANCE = new WorkbenchTreeHelper();

    private WorkbenchTreeHelper() {
    }

    public static WorkbenchTreeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Fills the tree with the members of the dimension, in their order, under a root of the
     * dimension; the member focusId (else the first) gets the focus.
     */
    public TreeNode getLeftTree(Control control, IModelCacheHelper modelCache, List<Member> members, String dimNumber, Long focusId) {
        TreeView tree = (TreeView) control;
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", dimNumber, dimNumber);
        root.setIsOpened(true);
        TreeNode focus = null;
        for (Member member : members) {
            TreeNode node = new TreeNode(dimNumber, String.valueOf(member.getId()), member.getName(), member.getNumber());
            root.addChild(node);
            if (focus == null || member.getId().equals(focusId)) {
                focus = node;
            }
        }
        tree.addNode(root);
        if (focus != null) {
            tree.focusNode(focus);
        }
        return focus;
    }
}
