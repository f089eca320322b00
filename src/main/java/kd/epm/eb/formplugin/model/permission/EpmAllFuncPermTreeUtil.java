package kd.epm.eb.formplugin.model.permission;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;

/**
 * The function permission tree of the budgeting applications (the numbers given, of the model
 * dimObjId); a node's children can load ticked, so that a ticked parent whose children were not
 * shown keeps its children ticked.
 */
public class EpmAllFuncPermTreeUtil extends AllFuncPermTreeUtil {
    /** Whether the tree shows the permission items (false for the data rules' tree). */
    private final boolean showPermItem;

    public EpmAllFuncPermTreeUtil(TreeView treeView, String appNums, String permDimType, Long dimObjId) {
        this(treeView, appNums, permDimType, dimObjId, true);
    }

    public EpmAllFuncPermTreeUtil(TreeView treeView, String appNums, String permDimType, Long dimObjId, boolean showPermItem) {
        super(treeView, appNums, permDimType, dimObjId);
        this.showPermItem = showPermItem;
    }

    /** Shows the children of the node, ticked when asked. */
    public void queryTreeNodeChildren(TreeNodeEvent evt, boolean checkChildren) {
        List<TreeNode> children = children(String.valueOf(evt.getNodeId()));
        treeView.addNodes(children);
        if (checkChildren) {
            treeView.checkNodes(children);
        }
    }

    @Override
    protected List<TreeNode> children(String nodeId) {
        List<TreeNode> children = super.children(nodeId);
        if (!showPermItem) {
            children.removeIf(child -> !child.getId().endsWith("#app"));
        }
        return children;
    }
}
