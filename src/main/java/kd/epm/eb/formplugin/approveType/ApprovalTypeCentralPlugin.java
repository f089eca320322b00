/*
 * Runs the central-split section of an approval type form. The section shows or hides the relation
 * tabs based on the business model and the split checkbox, and builds a tree of central schemas
 * for the selected business model. The user moves checked leaf nodes from that tree into an entry
 * grid of relations. The tree is built once, gzip-compressed into the page cache and read back by
 * the select-all, clear-all, expand, collapse and add handlers, so those handlers do nothing until
 * initTree has run. Two labels show the total leaf count and the checked leaf count, and grid
 * edits set a "hasChanged" cache flag.
 */
package kd.epm.eb.formplugin.approveType;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class ApprovalTypeCentralPlugin extends AbstractFormPlugin implements TreeNodeCheckListener {

    private static final String CB_CENTRAL_SPLIT = "cb_centralsplit";
    private static final String TAB_CENTRAL_RELATION = "tab_centralrelation";
    private static final String TREE_VIEW = "treeview_centralorg";
    private static final String BTN_ADD = "btn_add1";
    private static final String BTN_REMOVE = "btn_remove1";
    private static final String BTN_SELECT_ALL = "select_all_temp1";
    private static final String BTN_CLEAR_ALL = "clear_all_temp1";
    private static final String BTN_EXPAND = "expand_all_temp1";
    private static final String BTN_COLLAPSE = "shrink_all_temp1";
    private static final String ENTRY_ENTITY = "entryentity_relation";
    /**
     * Holds the same text as the tree control key, but is used only as the page cache key under
     * which the compressed tree is stored.
     */
    private static final String TREE_NODE_CACHE = "treeview_centralorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The check listener lets treeNodeCheck refresh the selected-count label each time a node
        // is checked or unchecked.
        this.addClickListeners(BTN_ADD, BTN_REMOVE, BTN_SELECT_ALL, BTN_CLEAR_ALL, BTN_EXPAND, BTN_COLLAPSE);
        TreeView customTree = this.getControl(TREE_VIEW);
        customTree.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long pkId = this.getPkId();
        Long modelId = (Long) this.getValue("model", "id");
        Long bizModelId = (Long) this.getValue("bizmodel", "id");
        // A new record has no stored relations to load, so only tab visibility is set: the outer
        // tab is hidden without a business model, and the relation tab is hidden for a BG model.
        if (IDUtils.isNull(pkId)) {
            if (IDUtils.isNull(bizModelId)) {
                this.getView().setVisible(false, "tabap1");
            }

            if (ModelUtil.isBGModel(modelId)) {
                this.getView().setVisible(false, TAB_CENTRAL_RELATION);
            }

            return;
        }
        DynamicObject approveType = BusinessDataServiceHelper.loadSingle(pkId, "eb_approvaltypeentity");
        // The stored flag is copied into the form model before it is read back, so the visibility
        // branch below follows the saved setting.
        this.getModel().setValue(CB_CENTRAL_SPLIT, approveType.getBoolean("centralsplit"));
        Boolean isOn = (Boolean) this.getValue(CB_CENTRAL_SPLIT, null);
        if (IDUtils.isNull(bizModelId)) {
            this.getView().setVisible(false, "tabap1");
        } else {
            this.getView().setVisible(true, "tabap1");
            if (isOn) {
                this.getView().setVisible(true, TAB_CENTRAL_RELATION);
                // The tree is built only when a business model is set and splitting is on;
                // otherwise the cache stays empty and the tree buttons do nothing.
                this.initTree(bizModelId);
            } else {
                this.getView().setVisible(false, TAB_CENTRAL_RELATION);
            }
        }
        // Relation rows are restored from the stored record even when the relation tab is hidden.
        DynamicObjectCollection centralRelationColl = approveType.getDynamicObjectCollection(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(centralRelationColl)) {
            return;
        }
        Set<Long> centralSchemaIds = new HashSet<>(centralRelationColl.size());
        for (DynamicObject centralRelation : centralRelationColl) {
            Long centralSchemaId = centralRelation.getLong("centralschema.id");
            centralSchemaIds.add(centralSchemaId);
        }
        // A single lookup for all stored schema ids fills the display text of each row's central
        // org; an id missing from the map leaves that cell null.
        Map<Long, String> centralOrgMap = ApproveTypeUtils.getInstance().getCentralOrgMap(modelId, centralSchemaIds);
        // The grid is cleared and then given exactly as many rows as the stored collection, so
        // grid row i matches stored row i in the loop.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, centralRelationColl.size());
        for (int i = 0; i < centralRelationColl.size(); i++) {
            DynamicObject selectedRow = centralRelationColl.get(i);
            Long schemaId = selectedRow.getLong("centralschema.id");
            boolean isValid = selectedRow.getBoolean("validstatus");
            this.getModel().setValue("budgetorg", selectedRow.getLong("budgetorg.id"),
                    i);
            this.getModel().setValue("centralschema", schemaId, i);
            this.getModel().setValue("centralorg", centralOrgMap.get(schemaId), i);
            // The stored boolean is written as "1" or "0", the text form the validstatus field
            // takes.
            this.getModel().setValue("validstatus", isValid ? "1" : "0", i);
            this.getModel().setValue("budgetorgview",
                    selectedRow.getLong("budgetorgview.id"), i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        if (CB_CENTRAL_SPLIT.equals(keyName)) {
            Boolean isOn = (Boolean) this.getValue(CB_CENTRAL_SPLIT, null);
            if (isOn) {
                this.getView().setVisible(true, TAB_CENTRAL_RELATION);
                Long bizModelId = (Long) this.getValue("bizmodel", "id");
                if (IDUtils.isNotNull(bizModelId)) {
                    this.getView().setVisible(true, "tabap1");
                    // Switching the tab to the relation page shows the user the tree that initTree
                    // is about to render.
                    Tab tab = this.getControl("tabap1");
                    tab.activeTab(TAB_CENTRAL_RELATION);
                    this.initTree(bizModelId);
                } else {
                    this.getView().setVisible(false, "tabap1");
                }
            } else {
                this.getView().setVisible(false, TAB_CENTRAL_RELATION);
            }
        } else if ("bizmodel".equals(keyName)) {
            Long bizModelId = (Long) this.getValue("bizmodel", "id");
            if (IDUtils.isNull(bizModelId)) {
                this.getView().setVisible(false, "tabap1");
            } else {
                this.getView().setVisible(true, "tabap1");
                Boolean isOn = (Boolean) this.getValue(CB_CENTRAL_SPLIT, null);
                if (isOn) {
                    this.getView().setVisible(true, TAB_CENTRAL_RELATION);
                    // 换业务模型时，重新构建树
                    this.unselectAllNodes();
                    this.getPageCache().remove(TREE_NODE_CACHE);
                    // Existing relation rows belong to the previous business model and are
                    // dropped.
                    this.getModel().deleteEntryData(ENTRY_ENTITY);
                    this.initTree(bizModelId);
                } else {
                    this.getView().setVisible(false, TAB_CENTRAL_RELATION);
                    // Even with splitting off, the old tree and rows are discarded so a later
                    // switch-on builds a tree for the current business model.
                    this.getPageCache().remove(TREE_NODE_CACHE);
                    this.getModel().deleteEntryData(ENTRY_ENTITY);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_ADD.equals(key)) {
            this.addCentralSchema();
        } else if (BTN_REMOVE.equals(key)) {
            EntryGrid entrygrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = entrygrid.getSelectRows();
            // With no selected grid rows, the user gets a tip and nothing is deleted.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的记录。", "ApprovalTypeRelationPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);
            if (selectRows.length != 0) {
                this.setChanged(true);
            }
        } else if (BTN_SELECT_ALL.equals(key)) {
            this.selectAllNodes();
        } else if (BTN_CLEAR_ALL.equals(key)) {
            this.unselectAllNodes();
        } else if (BTN_EXPAND.equals(key)) {
            // Expansion starts at the cached root and recurses through every level; with no cached
            // tree nothing happens.
            this.expandOrCollapseNodes(this.getCacheTree(), true);
        } else if (BTN_COLLAPSE.equals(key)) {
            this.expandOrCollapseNodes(this.getCacheTree(), false);
        }
    }

    /**
     * Collects the central schema id of each grid row in row order, keeping duplicates;
     * addCentralSchema uses it to skip schemas that already have a row.
     */
    private List<Long> getCentralSchemaIds() {
        DynamicObjectCollection rightColl = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Long> centralSchemaIds = new ArrayList<>(rightColl.size());
        for (DynamicObject rightData : rightColl) {
            Long schemaId = rightData.getLong("centralschema.id");
            centralSchemaIds.add(schemaId);
        }
        return centralSchemaIds;
    }

    /**
     * Reuses the cached tree when one exists; otherwise it builds a root with id "0" and an empty
     * parent id, whose only child is the tree returned for the business model. The empty parent id
     * is how addCentralSchema recognises and skips the root.
     */
    private void initTree(Long bizModelId) {
        // 构建树
        TreeNode root = this.getCacheTree();
        if (root == null) {
            root = new TreeNode();
            root.setId("0");
            root.setParentid("");
            root.setText(ResManager.loadKDString("全部", "CentralRelationSettingPlugin_32", "epm-eb-formplugin",
                    new Object[0]));
            // 构建左侧树
            TreeNode centralTreeNode = CentralRelationService.getInstance().buildLeftTree(bizModelId);
            // 添加到根节点下
            if (centralTreeNode != null) {
                root.addChild(centralTreeNode);
            }
            // 缓存树
            this.setTreeCache(root);
        }

        // 渲染树
        TreeView tree = this.getView().getControl(TREE_VIEW);
        // Existing nodes are removed first so that re-rendering after a business model change does
        // not stack a second tree on top of the first.
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.updateNode(root);
        tree.expand(root.getId());

        // 显示叶子节点总数
        List<TreeNode> treeNodeList = root.getChildren();
        Label label = this.getControl("label_org_all");
        if (CollectionUtils.isEmpty(treeNodeList)) {
            label.setText("0");
            return;
        }
        // The total comes from the "leafCounts" entry of the root's first child, which is the
        // built tree's top node; with no child the label shows "0".
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map<String, String>) treeNodeList.get(0).getData();
        String totalCounts = data.get("leafCounts");
        label.setText(totalCounts);
    }

    private void setTreeCache(TreeNode root) {
        // The tree is stored as a base64 string of gzip-compressed data, the form the page cache
        // holds.
        this.getPageCache().put(TREE_NODE_CACHE, NewGzipUtils.compressToBase64(root));
    }

    private TreeNode getCacheTree() {
        String treeNodeCache = this.getPageCache().get(TREE_NODE_CACHE);
        // A null or empty entry means no tree has been built yet, and every caller treats the null
        // result as "do nothing".
        if (StringUtils.isEmpty(treeNodeCache)) {
            return null;
        } else {
            return (TreeNode) NewGzipUtils.unCompressFormBase64(treeNodeCache);
        }
    }

    /**
     * Checks the root and its first-level children in the view. The selected label is set from the
     * first child's "leafCounts", the same figure initTree shows as the total.
     */
    private void selectAllNodes() {
        TreeNode treeNode = this.getCacheTree();
        if (treeNode == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        // 选中根节点
        treeView.checkNode(treeNode);

        // 批量选中非根节点
        List<TreeNode> treeNodes = treeNode.getChildren();
        if (CollectionUtils.isNotEmpty(treeNodes)) {
            treeView.checkNodes(treeNodes);
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) treeNodes.get(0).getData();
            String totalCounts = data.get("leafCounts");
            Label label = this.getControl("label_org_selected");
            label.setText(totalCounts);
        }
    }

    /**
     * Unchecks the root and first-level children by id and resets the selected label to "0"; with
     * no cached tree it returns without touching the view.
     */
    private void unselectAllNodes() {
        TreeNode treeNode = this.getCacheTree();
        if (treeNode == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        // 清空根节点
        treeView.uncheckNode(treeNode.getId());

        // 清空第一级节点
        List<TreeNode> treeNodes = treeNode.getChildren();
        if (CollectionUtils.isNotEmpty(treeNodes)) {
            List<String> nodeIds = treeNodes.stream().map(child -> child.getId()).collect(Collectors.toList());
            treeView.uncheckNodes(nodeIds);
            Label label = this.getControl("label_org_selected");
            label.setText("0");
        }
    }

    /**
     * Depth-first recursion issues one expand or collapse call per node, so every level of the
     * tree ends up in the same state.
     */
    private void expandOrCollapseNodes(TreeNode treeNode, boolean isExpand) {
        if (treeNode == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        if (isExpand) {
            treeView.expand(treeNode.getId());
        } else {
            treeView.collapse(treeNode.getId());
        }
        List<TreeNode> children = treeNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                this.expandOrCollapseNodes(child, isExpand);
            }
        }
    }

    /**
     * Prefers "pkId" from the page cache and falls back to the form's custom parameter of the same
     * name before converting the value to Long.
     */
    public Long getPkId() {
        Object pkId = this.getCache("pkId", String.class);
        if (pkId == null) {
            pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
        }
        return ConvertUtils.toLong(pkId);
    }

    /**
     * Counts only checked nodes whose "isParent" flag is false. For example, five checked nodes of
     * which two carry isParent true make the label show 3.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
        int count = 0;
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        for (Map<String, Object> checkedNode : checkedNodes) {
            Object isParent = checkedNode.get("isParent");
            if (Convert.toBool(isParent)) {
                continue;
            }
            count++;
        }
        Label label = this.getControl("label_org_selected");
        label.setText(String.valueOf(count));
    }

    /**
     * Reads the checked nodes from the view state and uses the cached tree to get each leaf's
     * data; without a cached tree nothing is added.
     */
    private void addCentralSchema() {
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        if (CollectionUtils.isEmpty(checkedNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要添加的记录。", "ApprovalTypeRelationPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeNode cacheTree = this.getCacheTree();
        if (cacheTree == null) {
            return;
        }
        // 获取选中的叶子节点
        List<TreeNode> selectNodes = new ArrayList(checkedNodes.size());
        Set<Long> centralSchemaIds = new HashSet<>(checkedNodes.size());
        for (Map<String, Object> checkedNode : checkedNodes) {
            String parentId = (String) checkedNode.get("parentid");
            // The root is the only node built with an empty parent id, so this skips the "All"
            // node.
            if (StringUtils.isEmpty(parentId)) { // 跳过根节点(全部)
                continue;
            }
            Object isParent = checkedNode.get("isParent");
            if (Convert.toBool(isParent)) {
                continue;
            }

            String selectNodeId = (String) checkedNode.get("id");
            TreeNode schemeNode = cacheTree.getTreeNode(selectNodeId);
            selectNodes.add(schemeNode);
            // Each leaf id is parsed as a Long, so leaf node ids must be numeric central schema
            // ids.
            Long centralSchemaId = Long.valueOf(selectNodeId);
            centralSchemaIds.add(centralSchemaId);
        }

        // 获取中心与所属组织关系
        Long modelId = (Long) this.getValue("model", "id");
        // The org lookup uses the model id, not the business model id the tree was built from.
        Map<Long, String> centralOrgMap = ApproveTypeUtils.getInstance().getCentralOrgMap(modelId, centralSchemaIds);

        // 右表中已有的schemaIds
        List<Long> rightSchemaIds = this.getCentralSchemaIds();
        boolean isChanged = false;
        List<String> selectNodeIds = new ArrayList(selectNodes.size());
        // 右边新增的不能重复
        for (TreeNode selectNode : selectNodes) {
            String id = selectNode.getId();
            selectNodeIds.add(id);
            Map<String, Object> dataMap = (Map<String, Object>) selectNode.getData();
            // A leaf without a data map gets no row, but its id has already been queued so it is
            // still unchecked below.
            if (dataMap == null) {
                continue;
            }
            Long budgetOrgViewId = IDUtils.toLong(dataMap.get("budgetOrgViewId"));
            Long budgetOrgId = IDUtils.toLong(dataMap.get("budgetOrgId"));
            Long schemaId = IDUtils.toLong(id);
            // A schema that already has a grid row is skipped, so adding the same schema twice
            // leaves one row.
            if (rightSchemaIds.contains(schemaId)) {
                // 已经添加到右边
                continue;
            }
            // 添加一行
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("budgetorg", budgetOrgId, row);
            this.getModel().setValue("centralschema", schemaId, row);
            this.getModel().setValue("centralorg", centralOrgMap.get(schemaId), row);
            this.getModel().setValue("budgetorgview", budgetOrgViewId, row);
            isChanged = true;
        }
        // Only the processed leaves are unchecked; checked parent nodes and the root stay checked,
        // and the label resets to "0" because it counts leaves only.
        treeView.uncheckNodes(selectNodeIds);
        Label label = this.getControl("label_org_selected");
        label.setText("0");
        // The change flag is set only when at least one new row was created.
        if (isChanged) {
            this.setChanged(true);
        }
    }

    /**
     * Records the edit state in the page cache under "hasChanged".
     */
    private void setChanged(Boolean changed) {
        this.putCache("hasChanged", changed);
    }

}
