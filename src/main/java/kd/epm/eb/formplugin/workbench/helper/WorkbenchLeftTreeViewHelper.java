/*
 * Drives the organization tree on the left of the workbench form: it builds and shows the tree,
 * moves the focus through text search results, and relabels nodes when the display type changes.
 * The public flows share state through the page cache, not through fields. initOrgView stores the
 * built root node, which search and changeShowType read back, and each focus made through
 * focusLeftTreeNode records the node id under "currentNodeIdCache". Search results are serialized
 * to Base64 under "orgSearchResultCache" so that moveSearchResult, called on a later request, can
 * continue from them. initOrgView must run first; otherwise search and changeShowType find no root
 * and return without doing anything.
 */
package kd.epm.eb.formplugin.workbench.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.WorkbenchTreeNodeHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;

/**
 * 工作台左侧树管理类
 */
public class WorkbenchLeftTreeViewHelper {

    private static final Log log = LogFactory.getLog(WorkbenchLeftTreeViewHelper.class);

    /**
     * 静态内部类单例
     */
    private static class InnerClass {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
         * initialization makes that creation happen once even with concurrent callers.
         */
        private static final WorkbenchLeftTreeViewHelper instance = new WorkbenchLeftTreeViewHelper();
    }

    public static WorkbenchLeftTreeViewHelper getInstance() {
        return InnerClass.instance;
    }

    private WorkbenchLeftTreeViewHelper() {

    }

    /**
     * 初始化左侧树形组组织主体维度
     *
     * @param orgTreeView
     * @param orgIds
     * @param modelId
     */
    public void initOrgView(TreeView orgTreeView, IPageCache pageCache, Set<Long> orgIds, Long orgViewId, Long modelId, Object cacheSeleteNode,
                            String formId) {
        // Any missing input leaves the tree and the cache exactly as they were, including an empty
        // orgIds set.
        if (orgTreeView == null ||
                pageCache == null ||
                CollectionUtils.isEmpty(orgIds) ||
                IDUtils.isNull(modelId) ||
                IDUtils.isNull(orgViewId) ||
                StringUtils.isEmpty(formId)) {
            return;
        }

        // The old nodes and the old node cache entry are cleared before the rebuild, so nodes from
        // an earlier organization view or model are not kept.
        orgTreeView.deleteAllNodes();

        pageCache.remove("orgTreeNodeCache");

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        TreeNode orgNode = WorkbenchTreeNodeHelper.buildOrgTreeNode(cacheHelper, orgViewId, orgIds);

        orgTreeView.updateNode(orgNode);
        orgTreeView.addNode(orgNode);

        // bgm工作台定位到缓存的选中节点，否则默认第一个孩子，没有孩子就自己
        if ("bgm_workbench".equals(formId)) {
            // If there is no cached selection, or its id is not found under the new root, no node
            // is focused and currentNodeIdCache keeps its previous value.
            if (cacheSeleteNode != null) {
                String focusNodeId = cacheSeleteNode.toString();
                TreeNode treeNode = orgNode.getTreeNode(focusNodeId, 20);
                if (treeNode != null) {
                    focusLeftTreeNode(orgTreeView, treeNode, pageCache);
                    orgTreeView.expand(treeNode.getId());
                }
            }
        } else {
            // For every other form, the first child is expanded and focused, and the root itself
            // is used only when it has no children.
            List<TreeNode> children = orgNode.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                TreeNode firstChildNode = children.get(0);
                orgTreeView.expand(firstChildNode.getId());
                focusLeftTreeNode(orgTreeView, firstChildNode, pageCache);
            } else {
                focusLeftTreeNode(orgTreeView, orgNode, pageCache);
            }
        }

        // The root is cached last, so search and changeShowType work on the same node objects that
        // were just added to the view.
        WorkbenchCacheHelper.putLeftRootCache(pageCache, orgNode);
    }

    /**
     * 左侧树搜索方法
     *
     * @param searchEnterEvent
     * @param pageCache
     * @param orgTreeView
     * @param formView
     */
    public void search(SearchEnterEvent searchEnterEvent, IPageCache pageCache, TreeView orgTreeView, IFormView formView) {
        TreeNode rootNode = WorkbenchCacheHelper.getLeftRootCache(pageCache);
        if (rootNode == null || orgTreeView == null) {
            return;
        }
        // Leading and trailing spaces are dropped, so " 1001 " matches the same nodes as "1001".
        String searchNumber = searchEnterEvent.getText().trim();

        List<TreeNode> searchNodes = new ArrayList<>(16);
        rootNode.getTreeNodeListByText(searchNodes, searchNumber, 15);

        // The number search runs only as a fallback when the text match found nothing; the two
        // result sets are never merged.
        if (searchNodes.isEmpty()) {
            WorkbenchTreeNodeHelper.searchTreeByNumber(rootNode, searchNodes, searchNumber);
        }

        // When nothing matches, the earlier result under orgSearchResultCache is left in place, so
        // moveSearchResult can still step through the previous search.
        if (searchNodes.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin"));
            return;
        }

        SearchResult searchResult = new SearchResult(searchNodes);

        // The first hit is both expanded and focused; later steps in moveSearchResult only focus.
        TreeNode next = searchResult.next(1);
        orgTreeView.expand(next.getId());
        focusLeftTreeNode(orgTreeView, next, pageCache);
        putBase64Cache(pageCache, "orgSearchResultCache", searchResult);
    }

    /**
     * 左侧搜索树移动
     * 1向下，-1向上
     *
     * @param moveStep
     * @param pageCache
     */
    public void moveSearchResult(int moveStep, IPageCache pageCache, IFormView view, TreeView orgTreeView) {
        // A cache that was never written, or an empty value, gives null here, and that case shows
        // the "no match" tip.
        SearchResult searchResult = getBase64Cache(pageCache, "orgSearchResultCache", () -> null);

        if (searchResult == null) { //搜索项为空
            view.showTipNotification(ResManager.loadKDString("未找到匹配项。", "TreeSearchUtil_4", "epm-eb-formplugin"));
            return;
        }

        // moveStep is passed on unchanged, so 1 steps forward and -1 steps back; a null node is
        // read as having gone past either end.
        TreeNode node = searchResult.next(moveStep);

        // 搜索到末尾，再点击卡一下
        if (node == null) {
            if (moveStep == 1) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ApprovalTypeEditPluginNew_7", "epm-eb-formplugin"));
            } else {
                view.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ApprovalTypeEditPluginNew_8", "epm-eb-formplugin"));
            }
            return;
        }

        focusLeftTreeNode(orgTreeView, node, pageCache);
        // The result is a freshly deserialized copy, so any position that next() changed survives
        // to the next click only when it is written back here.
        putBase64Cache(pageCache, "orgSearchResultCache", searchResult);
    }

    /**
     * 切换左侧树显示类型
     *
     * @param newValue
     * @param pageCache
     * @param formView
     */
    public void changeShowType(Object newValue, IPageCache pageCache, IFormView formView) {
        if (newValue == null || formView == null || pageCache == null) {
            return;
        }

        TreeNode rootNode = WorkbenchCacheHelper.getLeftRootCache(pageCache);
        if (rootNode == null) {
            return;
        }

        // The new display type is applied to the root's children only, so the root node keeps its
        // current label.
        WorkbenchTreeNodeHelper.switchTreeNodeShowName(rootNode.getChildren(), String.valueOf(newValue));

        TreeView orgTreeView = formView.getControl("orgtree");
        // The tree is fully redrawn from the cached root so that the renamed labels appear in the
        // view.
        orgTreeView.deleteAllNodes();
        orgTreeView.addNode(rootNode);

        // Focus goes back to the node recorded by the last focusLeftTreeNode call, so a display
        // change does not lose the user's place.
        TreeNode focusNode = getLeftFocusNode(pageCache, rootNode);
        if (focusNode != null) {
            focusLeftTreeNode(orgTreeView, focusNode, pageCache);
            focusNode.setIsOpened(true);
        }

        // The root is stored again so later searches and display changes see the renamed labels.
        WorkbenchCacheHelper.putLeftRootCache(pageCache, rootNode);
    }

    /**
     * 聚焦组织维度下树节点
     *
     * @param treeView
     * @param node
     * @param pageCache
     */
    private void focusLeftTreeNode(TreeView treeView, TreeNode node, IPageCache pageCache) {
        if (node == null || treeView == null) {
            return;
        }
        // The view is given a base clone of the node rather than the node itself, while only the
        // id is remembered in the page cache.
        treeView.focusNode(TreeNodeUtils.getBaseClone(node));
        pageCache.put("currentNodeIdCache", node.getId());
    }

    /**
     * 结构转换成Base64往pageCahce中存
     *
     * @param pageCache
     * @param cacheKey
     * @param t
     */
    private <T> void putBase64Cache(IPageCache pageCache, String cacheKey, T t) {
        // The value must be serializable by SerializationUtils, since the page cache holds only
        // strings.
        String toBase64 = SerializationUtils.serializeToBase64(t);
        pageCache.put(cacheKey, toBase64);
    }

    /**
     * The cast is unchecked: the caller has to ask for the same type that was stored under
     * cacheKey, or a ClassCastException appears at the caller's assignment.
     */
    private <T> T getBase64Cache(IPageCache pageCache, String cacheKey, Supplier<T> defaultValue) {
        if (pageCache == null) {
            return defaultValue.get();
        } else {
            String content = pageCache.get(cacheKey);
            if (StringUtils.isEmpty(content)) {
                return defaultValue.get();
            } else {
                return (T) SerializationUtils.deSerializeFromBase64(content);
            }
        }
    }

    /**
     * 从页面缓存获取左侧主体维度焦点节点 主要是点击切换显示格式后定位处理
     *
     * @param pageCache
     * @param rootNode
     * @return
     */
    private TreeNode getLeftFocusNode(IPageCache pageCache, TreeNode rootNode) {
        if (pageCache == null) {
            return null;
        }
        String cacheCurrentNodeID = pageCache.get("currentNodeIdCache");

        TreeNode focusNode = null;
        // The one-argument getTreeNode is used here, and an id that is no longer in the rebuilt
        // tree yields null, which changeShowType treats as "focus nothing".
        if (kd.bos.util.StringUtils.isNotEmpty(cacheCurrentNodeID)) {
            focusNode = rootNode.getTreeNode(cacheCurrentNodeID);
        }

        return focusNode;
    }

}
