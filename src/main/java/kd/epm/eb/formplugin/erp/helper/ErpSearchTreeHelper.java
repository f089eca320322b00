/*
 * Filters a tree view by a search text. Matches found anywhere below the root become the root's
 * only children, and the view is redrawn and refocused. doSearch collects matches with
 * getMatchByTree, rewires the given root in place and hands it to setTree. setTree redraws the
 * control. When the previously focused node is not among the matches, it focuses the first child
 * and sends a click event to the plugin if the plugin listens for tree node clicks.
 */
package kd.epm.eb.formplugin.erp.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.utils.StringUtils;

/**
 * description: 搜索帮助类
 */
public class ErpSearchTreeHelper {
    /**
     * 搜索功能
     * @param erpSchemeDimensionFormPlugin    不能为空，需要付一个视图
     * @param evt  不能为空，保存查找的文本
     * @param root 根节点，会在原树上增加分支或删除分支
     * @param treeView 树
     * @param noMatchMsg   提示文本
     */
    public static void doSearch(AbstractFormPlugin erpSchemeDimensionFormPlugin, SearchEnterEvent evt, TreeNode root, TreeView treeView, String noMatchMsg) {
        List<TreeNode> nodes = new LinkedList<>();
        root.getChildren();
        // Matching ignores case: the text is lowercased here, and each candidate string is
        // lowercased in getMatchByTree.
        String text = evt.getText().toLowerCase();
        if (StringUtils.isEmpty(text)) {
            // An empty text redraws the tree unchanged; with an empty id set and no current node,
            // the first child is always focused and clicked.
            setTree(erpSchemeDimensionFormPlugin, root, Collections.emptySet(), treeView, null);
            return;
        }
        // Passing searchThis as false leaves the root out, so only its descendants can match.
        getMatchByTree(nodes, text, root, false);
        if (nodes.size() == 0) {
            erpSchemeDimensionFormPlugin.getView().showTipNotification(noMatchMsg);
            // When nothing matches, the tree and the view are left untouched.
            return;
        }

        String currNode = treeView.getTreeState().getFocusNodeId();
        Set<String> numbers = new HashSet<>(16);
        // Matched nodes, in pre-order, replace the root's children as a flat list and keep their
        // own children.
        root.getChildren().clear();
        for (TreeNode node : nodes) {
            root.addChild(node);
            numbers.add(node.getId());
            node.setParentid(root.getId());
        }
        setTree(erpSchemeDimensionFormPlugin, root, numbers, treeView, currNode);




    }

    public static void setTree(AbstractFormPlugin erpSchemeDimensionFormPlugin, TreeNode treeNode, Set<String> numbers, TreeView treeView, String currNode) {
        treeView.deleteAllNodes();
        treeView.addNode(treeNode);
        treeView.updateNode(treeNode);
        treeView.expand(treeNode.getId());
        // 之前焦点节点还存在，那就选中之前的节点
        if (currNode != null && numbers.contains(currNode)) {
            return;
        }

        // Requires treeNode to have at least one child whenever the old focus is not kept, since
        // index 0 is read directly.
        TreeNode focusNode = treeNode.getChildren().get(0);
        treeView.focusNode(focusNode);
        treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        TreeNodeEvent evt = new TreeNodeEvent(treeView, focusNode.getParentid(), focusNode.getId());
        if (erpSchemeDimensionFormPlugin instanceof TreeNodeClickListener) {
            ((TreeNodeClickListener) erpSchemeDimensionFormPlugin).treeNodeClick(evt);
        }
    }


    private static void getMatchByTree(List<TreeNode> numbers, String text, TreeNode node, boolean searchThis) {
        if (searchThis) {
            // Tries the node text first, then the data if it is a String, else the long text;
            // disabled nodes are never added. For example, the text rev matches a node named
            // Revenue.
            if (StringUtils.isEmpty(text) || node.getText().toLowerCase().contains(text)) {
                // 搜索文本为空或名称匹配时加入节点
                if (!node.isDisabled()) {
                    numbers.add(node);
                }
            } else {
            	boolean isStr = node.getData() instanceof String;
            	if(isStr){
            		// 判断数据是否包含搜索文本
                    if (((String) node.getData()).toLowerCase().contains(text) && !node.isDisabled()) {
                        numbers.add(node);
                    }
            	}else if(node.getLongText()!=null){
            		if (node.getLongText().toLowerCase().contains(text) && !node.isDisabled()) {
                        numbers.add(node);
                    }
            	}
            }
        }
        List<TreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (TreeNode child : children) {
            getMatchByTree(numbers, text, child, true);
        }
    }
}
