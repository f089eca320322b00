/*
 * Implements text search over a tree view and stepping through the matches, keeping the search
 * state in the page cache between requests. search collects the nodes under the root that match
 * the text, focuses the first one, and stores the serialized SearchResult under
 * "searchResultCache". moveSearchResult later reads that entry, asks it for the node a given step
 * away, and writes it back. focusTreeNode does the focusing for both methods and records the
 * focused node id under "currentNodeIdCache", so search must run before moveSearchResult can find
 * anything.
 */
package kd.epm.eb.formplugin.erp.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;

public class ErpViewHelper {

    /**
     * 树搜索，获搜索结果
     * @param searchEnterEvent 搜索输入事件
     * @param formView 插件的视图
     * @param treeView 要搜索的树
     * @param rootNode 要搜索的树的根节点
     */
    public static void search(SearchEnterEvent searchEnterEvent, IFormView formView, TreeView treeView, TreeNode rootNode) {
        // 没有根节点时不搜索
        if (rootNode == null) {
            return;
        }
        // Surrounding spaces are dropped before matching, so " abc " and "abc" search the same.
        String searchText = searchEnterEvent.getText().trim();
        List<TreeNode> searchNodes = new ArrayList<>(16);
        rootNode.getTreeNodeListByText(searchNodes, searchText,20);
        // With no match nothing is cached, so an earlier search's result stays in the page cache.
        if (searchNodes.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
        } else {
            // 将搜索结果记到缓存；高亮显示第一条记录
            IPageCache pageCache = formView.getPageCache();
            SearchResult searchResult = new SearchResult(searchNodes);
            // next(1) gives the node to focus first, and its parent is expanded so the node is
            // visible before it is focused.
            TreeNode focusTreeNode = searchResult.next(1);
            treeView.expand(focusTreeNode.getParentid());
            focusTreeNode(treeView, focusTreeNode, pageCache);
            // The result is stored after next has been called, so the cached copy already reflects
            // the focused match.
            pageCache.put("searchResultCache", SerializationUtils.serializeToBase64(searchResult));
        }
    }

    /**
     * 一键切换搜索结果
     * @param formView 插件的视图
     * @param treeView 切换结果的树
     * @param moveStep 移动步长
     */
    public static void moveSearchResult(IFormView formView, TreeView treeView, int moveStep) {
        IPageCache pageCache = formView.getPageCache();
        SearchResult searchResult = SerializationUtils.deSerializeFromBase64(pageCache.get("searchResultCache"));
        if (searchResult == null) {
            formView.showTipNotification(ResManager.loadKDString("未找到匹配项。", "TreeSearchUtil_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //按步长移动到下一个搜索结果
        TreeNode node = searchResult.next(moveStep);
        // A null node means there is no match in that direction: a step of 1 reports the last
        // item, and any other step reports the first.
        if (node == null) {
            if (moveStep == 1) {
                formView.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ApprovalTypeEditPluginNew_7", "epm-eb-formplugin", new Object[0]));
            } else {
                formView.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ApprovalTypeEditPluginNew_8", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            focusTreeNode(treeView, node, pageCache);
            // The result is written back so that any position advanced by next carries over to the
            // following call.
            pageCache.put("searchResultCache", SerializationUtils.serializeToBase64(searchResult));
        }
    }

    /**
     * 树聚焦高亮显示
     * @param treeView 树
     * @param focusTreeNode 要聚焦的节点
     * @param pageCache 插件的pageCache
     */
    public static void focusTreeNode(TreeView treeView, TreeNode focusTreeNode, IPageCache pageCache) {
        if (focusTreeNode == null) {
            return;
        }
        treeView.focusNode(TreeNodeUtils.getBaseClone(focusTreeNode));
        pageCache.put("currentNodeIdCache", focusTreeNode.getId());
    }
}
