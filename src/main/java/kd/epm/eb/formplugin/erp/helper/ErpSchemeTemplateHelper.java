/*
 * Drives a two-pane template picker: the left tree shows template catalogs with their templates,
 * and the right tree holds the chosen subset. Both trees are kept in the page cache as gzip-Base64
 * TreeNode values under the keys treetleft and treetright. Edits decode the cached tree, change
 * it, re-cache it and redraw the control. afterBindData must build the left tree before loadRight,
 * because right-tree nodes are copied from the cached left tree. Node data is TRUE for catalogs
 * and false for templates, which drives icons, validate and storeData. storeData writes the right
 * tree's template and catalog ids back into the DisSchemeContext that loadRight reads.
 */
package kd.epm.eb.formplugin.erp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.erp.constant.ErpFormPluginConstant;
import kd.epm.eb.formplugin.erp.scheme.template.ErpSchemeTemplateFormPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;
import kd.epm.epbs.common.bean.IContext;

/**
 * description: 下发方案--下发模板帮助类
 */
public class ErpSchemeTemplateHelper implements ErpFormPluginConstant {


    /**
     * 绑定数据后
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     */
    public static void afterBindData(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin) {
        // The left tree is built and cached first because loadRight reads it from the cache to
        // copy nodes; with the calls swapped the cache would be empty and the right tree would
        // stay blank.
        loadLeft(erpSchemeTemplateFormPlugin);

        loadRight(erpSchemeTemplateFormPlugin);
        // Shows the right panel or the empty placeholder, depending on whether a right tree ended
        // up in the cache.
        setRightStatus(erpSchemeTemplateFormPlugin);

    }

    /**
     * 右侧已选模板树
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     */
    private static void loadRight(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin) {
        if (erpSchemeTemplateFormPlugin == null) {
            return;
        }

        DisSchemeContext schemeContext = erpSchemeTemplateFormPlugin.getSchemeContext();
        if (schemeContext == null) {
            return;
        }
        // Catalog and template ids are merged into one set because addRightTemplate treats both
        // alike; the data flag on each left node tells them apart later.
        Set<Long> allIds = new HashSet<>(16);
        if (schemeContext.getSelectedTemplateCataLogIds() != null) {
            allIds.addAll(schemeContext.getSelectedTemplateCataLogIds());
        }
        if (schemeContext.getSelectedTemplateIds() != null) {
            allIds.addAll(schemeContext.getSelectedTemplateIds());
        }
        if (allIds.isEmpty()) {
            return;
        }
        // Ids are passed as strings to match TreeNode ids; nothing is added if the left tree is
        // not cached.
        addRightTemplate(erpSchemeTemplateFormPlugin, IDUtils.toStringCollection(allIds), getCachedTemplateTree(erpSchemeTemplateFormPlugin, "treetleft"));
    }

    /**
     * 左侧模板树
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     */
    public static void loadLeft(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin) {
        Long modelId = erpSchemeTemplateFormPlugin.getSchemeContext().getSchemeBean().getModelId();
        Long bizModelId = erpSchemeTemplateFormPlugin.getSchemeContext().getSchemeBean().getBizModelId();

        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelId, ErpSchemeTemplateHelper.class.getName());
        if (root == null) {
            return;
        }
        // Flattens the catalog tree and maps each catalog by id, so templates can be attached
        // below it; every catalog, the root included, is flagged with data true.
        List<TemplateCataLogTree> nodeList = new ArrayList<>(16);
        addChild(root, nodeList);
        Map<Long, TemplateCataLogTree> nodes = new HashMap<>(16);
        for (TemplateCataLogTree node : nodeList) {
            nodes.put(node.getId(), node);
            node.setData(true);
        }

        // Lists only templates of this model that belong to a dataset of the business model and
        // whose status is not A, in ascending number order, which becomes their order under each
        // catalog.
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId);
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter tempStatusQf = new QFilter("templatestatus", "!=", "A");
        QFilter datasetQf = new QFilter("dataset", "in", datasetIds);
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate", "eb_templateentity", "id,name,number,templatecatalog",
                new QFilter[]{modelQf, tempStatusQf, datasetQf}, "number asc")) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TemplateCataLogTree treeNode = new TemplateCataLogTree(IDUtils.toLong(next.getString("id")), next.getString("name"), next.getString("number"));

                // A template whose catalog id is not in the map is hung directly under the root
                // instead.
                treeNode.setParent(nodes.get(IDUtils.toLong(next.getString("templatecatalog"))));
                treeNode.setData(false);
                if (treeNode.getParent() == null) {
                    treeNode.setParent(root);
                }
                treeNode.getParent().getChildren().add(treeNode);
                nodes.put(treeNode.getId(), treeNode);
            }

        }
        // Converts the catalog tree to TreeNodes, caches it under treetleft and redraws the left
        // control.
        batchBuildTree(erpSchemeTemplateFormPlugin, root);

    }

    /**
     * 缓存模板树
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     */
    public static void cacheTemplateTree(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin, TreeNode node, String cacheKey) {
        if (node == null) {
            erpSchemeTemplateFormPlugin.getPageCache().remove(cacheKey);
        } else {
            erpSchemeTemplateFormPlugin.getPageCache().put(cacheKey, NewGzipUtils.compressToBase64(node));
        }
    }

    /**
     * 获取缓存模板树
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     */
    public static TreeNode getCachedTemplateTree(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin, String cacheKey) {
        if (erpSchemeTemplateFormPlugin == null) {
            return null;
        }
        String cache = erpSchemeTemplateFormPlugin.getPageCache().get(cacheKey);
        if (StringUtils.isNotEmpty(cache)) {
            return (TreeNode) NewGzipUtils.unCompressFormBase64(cache);
        }
        return null;
    }

    private static void batchBuildTree(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin, TemplateCataLogTree root) {
        // The root gets an empty parent id; addParnetnode relies on that empty id to stop
        // climbing.
        TreeNode tree = new TreeNode("", String.valueOf(root.getId()), root.getName());
        tree.setData(root.getData());
        batchBuildTree(tree, root);
        setIcon(tree);
        cacheTemplateTree(erpSchemeTemplateFormPlugin, tree, "treetleft");
        TreeView treeView = getLeftTreeView(erpSchemeTemplateFormPlugin);
        treeView.deleteAllNodes();
        treeView.addNode(tree);
        treeView.updateNode(tree);
        // Only the root and its direct children are expanded; deeper levels stay collapsed.
        treeView.expand(tree.getId());
        if (tree.getChildren() != null) {
            for (TreeNode node : tree.getChildren()) {
                treeView.expand(node.getId());
            }
        }
    }


    /**
     * 设置图标
     *
     * @param node 树
     */
    private static void setIcon(TreeNode node) {
        if (node == null) {
            return;
        }
        // Catalogs (data TRUE) get the folder icon; templates and any node whose data is not TRUE
        // get the report icon.
        if (Boolean.TRUE.equals(node.getData())) {
            node.setIcon("kdfont kdfont-wenjianjia");
        } else {
            node.setIcon("kdfont kdfont-putongbaobiao");
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                setIcon(child);
            }
        }

    }

    private static void batchBuildTree(TreeNode tree, TemplateCataLogTree root) {
        if (root == null || tree == null) {
            return;
        }
        if (root.getChildren() == null || root.getChildren().isEmpty()) {
            return;
        }
        for (TemplateCataLogTree child : root.getChildren()) {
            // Each child's parent id is its catalog's id, so getTreeNode on a parent id walks back
            // up the tree.
            TreeNode childTree = new TreeNode(String.valueOf(root.getId()), String.valueOf(child.getId()), child.getName());
            childTree.setData(child.getData());
            tree.addChild(childTree);
            batchBuildTree(childTree, child);
        }
        // After all children are attached, each gets its sibling index as its long number:
        // children A, B, C become 0, 1, 2. expandTree sorts the right tree by these numbers to
        // keep left-tree order.
        if (tree.getChildren() != null) {
            int index = 0;
            for (TreeNode child : tree.getChildren()) {
                child.setLongNumber(String.valueOf(index++));
            }
        }

    }

    /**
     * Collects nodes in pre-order: each node, then its subtrees in child order.
     */
    private static void addChild(TemplateCataLogTree node, List<TemplateCataLogTree> nodes) {
        if (node == null) {
            return;
        }
        nodes.add(node);
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }
        for (TemplateCataLogTree child : node.getChildren()) {
            addChild(child, nodes);
        }
    }

    /**
     * 当右侧树没有元素时，呈现另一个界面
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     */
    public static void setRightStatus(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin) {
        // Checks the cache entry rather than the control; cacheTemplateTree with null removes the
        // key, which switches the view to the empty placeholder.
        boolean hasSelected = erpSchemeTemplateFormPlugin.getPageCache().get("treetright") != null;
        erpSchemeTemplateFormPlugin.getView().setVisible(hasSelected, "flexpanelright");
        erpSchemeTemplateFormPlugin.getView().setVisible(!hasSelected, "flexpanelapempty");
    }


    /**
     * 添加模板
     *
     * @param erpSchemeTemplateFormPlugin 插件
     */
    public static void addTemplate(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin) {
        TreeView treeViewLeft = getLeftTreeView(erpSchemeTemplateFormPlugin);
        List<String> checkedNodeIds = treeViewLeft.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds == null || checkedNodeIds.isEmpty()) {
            String loadKDString = ResManager.loadKDString("请选择模板。", "ErpSchemeTemplateHelper_1", "epm-eb-formplugin");
            erpSchemeTemplateFormPlugin.getView().showTipNotification(loadKDString);
            return;
        }
        // The set grows inside the loop while the loop still walks the original list, so only
        // nodes the user checked are expanded.
        Set<String> checkedNodeIdsSet = new HashSet<>(checkedNodeIds);
        TreeNode leftRoot = getCachedTemplateTree(erpSchemeTemplateFormPlugin, "treetleft");
        if (leftRoot == null) {
            return;
        }
        for (String id : checkedNodeIds) {
            TreeNode node = leftRoot.getTreeNode(id);
            if (node == null) {
                continue;
            }
            // Checking a catalog selects everything under it, and checking any node pulls in all
            // its ancestors so the right tree can rebuild the same path.
            addChildNode(node, checkedNodeIdsSet);
            addParnetnode(node, leftRoot, checkedNodeIdsSet);

        }
        addRightTemplate(erpSchemeTemplateFormPlugin, checkedNodeIdsSet, leftRoot);


    }

    private static void addRightTemplate(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin, Set<String> checkedNodeIdsSet, TreeNode leftRoot) {
        if (checkedNodeIdsSet == null || leftRoot == null || erpSchemeTemplateFormPlugin == null) {
            return;
        }
        TreeView treeViewRight = getRightTreeView(erpSchemeTemplateFormPlugin);
        TreeNode rightRoot = getCachedTemplateTree(erpSchemeTemplateFormPlugin, "treetright");
        // On the first addition, the right root copies the left root's id, text and data.
        if (rightRoot == null) {
            rightRoot = new TreeNode("", leftRoot.getId(), leftRoot.getText(), leftRoot.getData());
        }
        Set<String> addedIds = new HashSet<>(16);
        // Seeding the set with the root id makes addTemplate skip the root when it is among the
        // checked ids.
        addedIds.add(rightRoot.getId());
        Set<String> parentIds = new HashSet<>(16);
        for (String id : checkedNodeIdsSet) {
            addTemplate(id, leftRoot, rightRoot, addedIds, parentIds, checkedNodeIdsSet);
        }
        // expandTree also re-sorts children by long number, so nodes added in set iteration order
        // end up in left-tree order.
        expandTree(rightRoot);
        setIcon(rightRoot);
        cacheTemplateTree(erpSchemeTemplateFormPlugin, rightRoot, "treetright");
        treeViewRight.deleteAllNodes();
        treeViewRight.addNode(rightRoot);
        treeViewRight.updateNode(rightRoot);
        setRightStatus(erpSchemeTemplateFormPlugin);
    }

    private static void addParnetnode(TreeNode node, TreeNode root, Set<String> checkedNodeIdsSet) {
        if (node == null || checkedNodeIdsSet == null) {
            return;
        }
        // Climbing stops at the left root, whose parent id is empty; the root id itself is added
        // when a top-level node is processed.
        if (StringUtils.isEmpty(node.getParentid())) {
            return;
        }
        checkedNodeIdsSet.add(node.getParentid());
        addParnetnode(root.getTreeNode(node.getParentid()), root, checkedNodeIdsSet);


    }

    private static void addChildNode(TreeNode node, Set<String> checkedNodeIdsSet) {
        if (node == null || checkedNodeIdsSet == null) {
            return;
        }
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            // A child already in the set is neither added again nor descended into.
            if (!checkedNodeIdsSet.contains(child.getId())) {
                checkedNodeIdsSet.add(child.getId());
                addChildNode(child, checkedNodeIdsSet);
            }
        }
    }

    /**
     * 展开所有节点
     */
    private static void expandTree(TreeNode rightRoot) {
        if (rightRoot == null) {
            return;
        }
        rightRoot.setIsOpened(true);
        if (rightRoot.getChildren() == null) {
            return;
        }
        for (TreeNode node : rightRoot.getChildren()) {
            expandTree(node);
        }
        // Long numbers are the sibling indexes copied from the left tree, so sorting numerically
        // restores the left order, e.g. 10 after 2.
        rightRoot.getChildren().sort((o1, o2) -> Long.compare(IDUtils.toLong(o1.getLongNumber()), IDUtils.toLong(o2.getLongNumber())));

    }

    private static void addTemplate(String id, TreeNode leftRoot, TreeNode rightRoot, Set<String> addedIds, Set<String> parentIds, Set<String> checkedNodeIdsSet) {
        if (StringUtils.isEmpty(id) || leftRoot == null || rightRoot == null || addedIds == null) {
            return;
        }
        // Skips an id already placed, whether it came from the cached right tree or was added
        // earlier in this pass.
        if (addedIds.contains(id) || rightRoot.getTreeNode(id) != null) {
            return;
        }
        TreeNode node = leftRoot.getTreeNode(id);
        if (node == null) {
            return;
        }
        String parentId = node.getParentid();
        // The parent id given here is replaced by addChildNode below once the real right-tree
        // parent is known.
        TreeNode newNode = new TreeNode(node.getId(), node.getId(), node.getText(), node.getData());
        newNode.setLongNumber(node.getLongNumber());
        TreeNode newParent = rightRoot.getTreeNode(parentId);
        // Attaches to an existing right node. Otherwise, if the parent is itself selected, it is
        // added first (recursing up the chain) and used. Otherwise the node goes straight under
        // the right root; e.g. from loadRight with ids {T}, where T's catalog C is not in the set,
        // T lands directly under the root.
        if (newParent == null) {
            if (StringUtils.isEmpty(parentId) || !checkedNodeIdsSet.contains(parentId)) {
                newParent = rightRoot;
            } else {
                addTemplate(parentId, leftRoot, rightRoot, addedIds, parentIds, checkedNodeIdsSet);
                newParent = rightRoot.getTreeNode(parentId);
            }

        }
        addChildNode(newNode, newParent, parentIds);
    }

    private static void addChildNode(TreeNode node, TreeNode parentNode, Set<String> parentIds) {
        if (parentNode == null || node == null) {
            return;
        }
        // Links both ways so later getTreeNode and remove calls can reach the node through its
        // parent id.
        parentNode.addChild(node);
        node.setParentid(parentNode.getId());
        parentIds.add(parentNode.getId());
    }


    /**
     * 移除模板
     *
     * @param erpSchemeTemplateFormPlugin 插件
     */
    public static void removeTemplate(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin) {
        TreeView rightTreeView = getRightTreeView(erpSchemeTemplateFormPlugin);
        if (rightTreeView == null) {
            return;
        }
        List<String> checkedNodeIds = rightTreeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds == null || checkedNodeIds.isEmpty()) {
            String loadKDString = ResManager.loadKDString("请选择模板。", "ErpSchemeTemplateHelper_1", "epm-eb-formplugin");
            erpSchemeTemplateFormPlugin.getView().showTipNotification(loadKDString);
            return;

        }
        TreeNode rightRoot = getCachedTemplateTree(erpSchemeTemplateFormPlugin, "treetright");
        if (rightRoot == null) {
            return;
        }
        // Checking the root clears the whole selection: the control is emptied and the cache key
        // removed, which shows the empty placeholder.
        if (checkedNodeIds.contains(rightRoot.getId())) {
            rightTreeView.deleteAllNodes();
            cacheTemplateTree(erpSchemeTemplateFormPlugin, null, "treetright");
            setRightStatus(erpSchemeTemplateFormPlugin);
            return;
        }
        for (String id : checkedNodeIds) {
            TreeNode node = rightRoot.getTreeNode(id);
            if (node == null) {
                continue;
            }
            // Removing a node drops its whole subtree along with any ancestor left without
            // children.
            remove(rightRoot, node);
        }
        expandTree(rightRoot);
        cacheTemplateTree(erpSchemeTemplateFormPlugin, rightRoot, "treetright");
        setIcon(rightRoot);
        rightTreeView.deleteAllNodes();
        // With nothing left under the root the control stays empty and nothing is redrawn, though
        // the childless root stays cached.
        if (rightRoot.getChildren() == null || rightRoot.getChildren().isEmpty()) {
            setRightStatus(erpSchemeTemplateFormPlugin);
            return;
        }
        rightTreeView.addNode(rightRoot);
        rightTreeView.updateNode(rightRoot);
        setRightStatus(erpSchemeTemplateFormPlugin);

    }

    public static void remove(TreeNode root, TreeNode node) {
        if (root == null || node == null) {
            return;
        }
        // Finds the parent by id within root and takes node out of its children. If that list
        // becomes empty, the parent is removed the same way, so a catalog that loses its last
        // template goes too.
        TreeNode parent = root.getTreeNode(node.getParentid());
        if (parent == null) {
            return;
        }
        parent.getChildren().remove(node);
        if (parent.getChildren().isEmpty()) {
            remove(root, parent);
        }
    }

    /**
     * 树节点选中事件
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     * @param treeNodeCheckEvent          选中事件
     */
    public static void treeNodeCheck(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin, TreeNodeCheckEvent treeNodeCheckEvent) {
    }

    /**
     * 获取右侧树中的节点
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     * @param isOnlyTemplate              是否仅仅模板
     * @return 节点id
     */
    public static List<String> getSelectedNodeIds(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin, boolean isOnlyTemplate) {
        List<String> selected = new ArrayList<>(16);
        TreeNode root = getCachedTemplateTree(erpSchemeTemplateFormPlugin, "treetright");
        getSelectedNodeIds(root, isOnlyTemplate, false, selected);
        return selected;
    }

    public static void getSelectedNodeIds(TreeNode node, boolean isOnlyTemplate, boolean returnOne, List<String> selected) {
        if (node == null || selected == null) {
            return;
        }
        // With isOnlyTemplate, catalog nodes (data TRUE) are not collected but their children are
        // still walked; with returnOne the walk stops at the first collected id.
        if (!isOnlyTemplate || !Boolean.TRUE.equals(node.getData())) {
            selected.add(node.getId());
            if (returnOne) {
                return;
            }
        }
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            getSelectedNodeIds(child, isOnlyTemplate, returnOne, selected);
            if (returnOne && !selected.isEmpty()) {
                return;
            }
        }

    }

    public static TreeView getLeftTreeView(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin) {
        return (TreeView) erpSchemeTemplateFormPlugin.getControl("treetleft");
    }

    public static TreeView getRightTreeView(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin) {
        return (TreeView) erpSchemeTemplateFormPlugin.getControl("treetright");
    }


    /**
     * 校验是否允许向前
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     */
    public static boolean validate(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin, IContext iContext) {
        if (erpSchemeTemplateFormPlugin == null) {
            return false;
        }
        TreeNode root = getCachedTemplateTree(erpSchemeTemplateFormPlugin, "treetright");
        List<String> selectIds = new ArrayList<>(16);
        // Passes if there is at least one template anywhere in the right tree; catalogs alone do
        // not pass, and a missing right tree yields no ids and fails.
        getSelectedNodeIds(root, true, true, selectIds);
        if (selectIds.isEmpty()) {
            String loadKDString = ResManager.loadKDString("请选择模板。", "ErpSchemeTemplateHelper_1", "epm-eb-formplugin");
            erpSchemeTemplateFormPlugin.getView().showTipNotification(loadKDString);
        }
        return !selectIds.isEmpty();

    }

    /**
     * 存储数据
     *
     * @param erpSchemeTemplateFormPlugin 模板插件
     * @param schemeContext               数据
     * @return 数据
     */
    public static DisSchemeContext storeData(ErpSchemeTemplateFormPlugin erpSchemeTemplateFormPlugin, DisSchemeContext schemeContext, IContext iContext) {
        if (erpSchemeTemplateFormPlugin == null || schemeContext == null) {
            return schemeContext;
        }
        List<String> selectAllIds = getSelectedNodeIds(erpSchemeTemplateFormPlugin, false);
        List<String> selectTemplateIds = getSelectedNodeIds(erpSchemeTemplateFormPlugin, true);
        // Subtracting the template ids from all ids leaves the catalog ids, the right root
        // included. For example, with root R, catalog C and template T: all = [R, C, T], templates
        // = [T], catalogs = [R, C].
        selectAllIds.removeAll(selectTemplateIds);
        schemeContext.setSelectedTemplateIds(new HashSet<>(IDUtils.toLongs(selectTemplateIds)));
        schemeContext.setSelectedTemplateCataLogIds(new HashSet<>(IDUtils.toLongs(selectAllIds)));
        return schemeContext;

    }

    /**
     * 获取待存储数据
     *
     * @return 待存储数据
     */
    public static List<McDisSchemeDetailSaveBean> getSaveData(IContext iContext) {
        List<McDisSchemeDetailSaveBean> lists = new ArrayList<>(16);

        return lists;
    }
}
