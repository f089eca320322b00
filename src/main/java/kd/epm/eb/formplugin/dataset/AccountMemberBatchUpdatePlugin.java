/*
 * Lets a user pick a model, browse its datasets in a left tree and edit the aggregation, account
 * type, debit/credit direction and description of each dataset's account members in a tree entry
 * grid, saving the edits in one batch. Focusing a dataset node, either on model load through
 * initTree or on a click, clears the grid and refills it from epm_accountmembertree; bound rows
 * are then locked by entryGridBindData and dealEntryLock. propertyChanged records edited member
 * ids in the page cache, and batchUpdateDimMemberInfo reads those ids to decide what to load,
 * overwrite and save. Search caches an ordered list of matching ids and a cursor, which the up and
 * down image buttons step through, each step expanding the grid down to the target member.
 */
package kd.epm.eb.formplugin.dataset;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.servicehelper.SearchHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekMemberServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.jetbrains.annotations.NotNull;

/**
 * All state that must survive between events lives in the page cache; the class itself holds only
 * constants. It registers itself as the grid's bind listener so every bind can lock rows.
 */
public class AccountMemberBatchUpdatePlugin extends MainSubAbstractFormPlugin implements EntryGridBindDataListener {

    /**
     * Page cache key for the id of the left-tree node last focused; written on tree clicks, in
     * initTree and in treeOnClick.
     */
    private static final String FOCUSNODEID = "focusnodeid";
    /**
     * Page cache key for the generated id of the left tree's synthetic root node.
     */
    private static final String HEADNODEID = "headnodeid";

    /**
     * Page cache keys used by search: rowlist holds the ordered ids of matching members, rowcount
     * the cursor index into that list, and allshowrowid is reset to an empty set after each
     * search.
     */
    private static final String allshowrowid = "allshowrowid";
    private static final String rowlist = "rowlist";
    private static final String rowcount = "rowcount";

    /**
     * Entry fields copied from each queried member row when the grid is filled;
     * getPropertiesAndLeaf appends isleaf for rows inserted by search.
     */
    private static final String[] proArr = new String[]{"number", "shownumber", "name",
            "aggoprt", "storagetype", "accounttype", "drcrdirect", "description", "level"};

    /**
     * Page cache keys for JSON sets of member ids. The first collects members with any tracked
     * edit and decides which members are saved; the second collects members whose aggoprt changed
     * and decides whose parents are pushed to the cube after saving.
     */
    private static final String CACHE_ACCOUNT_IDS = "CACHE_ACCOUNT_IDS";
    private static final String CACHE_ACCOUNT_AGG_IDS = "CACHE_ACCOUNT_AGG_IDS";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelBaseData = this.getView().getControl("model");
        // Restricts the model F7 to the models that ModelUtil.getModelFilter allows for this view.
        modelBaseData.addBeforeF7SelectListener(evt -> addF7Filters(evt, ModelUtil.getModelFilter(getView())));
        addItemClickListeners("toolbarap");

        addClickListeners("imageup", "imagedown");
        // Both lookups use the treeviewap key; the click handler registers on one and reads the
        // focus state from the other.
        TreeView tview = this.getControl("treeviewap");
        TreeView tree = this.getView().getControl("treeviewap");
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // 点击左树节点时刷新分录
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The clicked id is cached first. treeOnClick then clears and refills the grid
                // from the tree state's focus id rather than from the event.
                getPageCache().put(FOCUSNODEID, evt.getNodeId().toString());

                dealEntryLock();

                treeOnClick(tree);
            }
        });

        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        treeEntry.addHyperClickListener(this);

        Search se = (Search) this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // Search starts from the first selected row, or row 0 when nothing is selected; an
                // empty grid yields no row entity and stops with a tip.
                int[] rows = treeEntry.getSelectRows();
                int selectRow = 0;
                if (rows.length > 0) {
                    selectRow = rows[0];
                }
                DynamicObject select = getModel().getEntryRowEntity("treeentryentity", selectRow);
                if (select == null) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u79d1\u76ee\u3002", "AccountMemberBatchUpdatePlugin_0", "epm-eb-formplugin"));
                    return;
                }
                String selectPk = select.getString("id");
                // Text that is not null or empty is lowercased and trimmed before matching, so
                // whitespace-only input reaches Search as an empty string. The selected row and
                // its id let Search start from the first match at or after the selection.
                if (event.getText() != null && !"".equals(event.getText())) {
                    Search(event.getText().toLowerCase().trim(), selectRow, selectPk);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u6216\u540d\u79f0\uff0c\u6309\u56de\u8f66\u952e\u786e\u8ba4\u3002", "AccountMemberBatchUpdatePlugin_1", "epm-eb-formplugin"));
                }
            }
        });


        treeEntry.addDataBindListener(this);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        if (e == null || e.getRows() == null || e.getRows().isEmpty()) {
            return;
        }

        Set<String> numbers = new HashSet<>(e.getRows().size());
        e.getRows().forEach(f -> numbers.add(f.getDataEntity().getString("number")));
        String entitynumber = SysDimensionEnum.Account.getMemberTreemodel() + "_" + SysDimensionEnum.Account.getNumber();
        Set<String> controlledNumbers = ErpMappingRelationService.getInstance().getControlledNumbers(entitynumber, this.getModelId(), numbers);
        List<Integer> lockRows = new ArrayList<>(16);
        for (RowDataEntity row : e.getRows()) {
            // A null answer locks nothing; the loop still runs but skips every row.
            if (controlledNumbers == null) {
                continue;
            }
            if (controlledNumbers.contains(row.getDataEntity().getString("number"))) {
                lockRows.add(row.getRowIndex());
            }
        }
        if (!lockRows.isEmpty()) {
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            int[] rows = new int[lockRows.size()];
            for (int i = 0; i < lockRows.size(); i++) {
                rows[i] = lockRows.get(i);
            }
            treeEntry.setRowLock(true, rows);
        }
        // The reload flag is set on every non-empty bind, whether or not any row was locked.
        e.setReloadRows(true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id comes only from the "model" custom parameter of the show parameter; without
        // it the form stays empty and shows a tip.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        if (IDUtils.isNotNull(modelId)) {
            // The F7 value is set before modelChanged because getModelId reads the F7 selection,
            // and initTree builds the tree for that model.
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("model", modelId.toString());
            this.modelChanged(modelId);
            dealEntryLock();

            this.getView().updateView("treeentryentity");
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4f53\u7cfb", "AccountMemberBatchUpdatePlugin_2", "epm-eb-formplugin"));
    }

    /**
     * Rebuilds the left tree, which also loads the first dataset's accounts, then clears the
     * cached dimension id and other model-bound keys so getAndCacheDimId queries again for the new
     * model.
     */
    public void modelChanged(Long modelId) {
        //模型变更 相关的也要修改
        this.initTree();
        this.getPageCache().put("model", modelId.toString());
        this.getPageCache().put("modelNum", null);
        this.getPageCache().put("KEY_DIM_ID", null);
        this.getPageCache().put("ACCOUNTDIM", null);
    }

    public void initTree() {
        // A model id of 0 builds and clears nothing. Otherwise every dataset of the model becomes
        // a child of a synthetic root with a freshly generated global id, ordered by catalog
        // create time, catalog number, create date and number.
        long modelId = this.getModelId();
        String rootId = String.valueOf(GlobalIdUtil.genGlobalLongId());
        if (modelId != 0) {
            TreeNode root = new TreeNode();
            // 查询出来数据集
            QFilter qb = new QFilter("model", "=", modelId);
            DynamicObjectCollection dataset = QueryServiceHelper.query("eb_dataset", "id,number,name,catalog",
                    new QFilter[]{qb}, "catalog.createtime, catalog.number, createdate, number");

            // Each dataset is flattened into a map whose parentid is the root id, so setEntryNode
            // produces a single level of dataset nodes typed "dataset".
            List<Map<String, String>> treeList = new ArrayList<>();
            if (!dataset.isEmpty()) {
                for (DynamicObject data : dataset) {
                    Map<String, String> memberMap1 = new HashMap<>();
                    memberMap1.put("id", data.getString("id"));
                    memberMap1.put("number", data.getString("number"));
                    memberMap1.put("name", data.getString("name"));
                    memberMap1.put("parentid", rootId);
                    memberMap1.put("type", "dataset");
                    treeList.add(memberMap1);
                }
            }

            root.setId(rootId);
            root.setParentid("");
            root.setText(ResManager.loadKDString("\u6570\u636e\u96c6", "AccountMemberBatchUpdatePlugin_3", "epm-eb-formplugin"));
            root.setData("catalog");

            this.setEntryNode(root, treeList, rootId);
            AccountMemberBatchUpdatePlugin.spreadAllNode(root);

            // The whole tree is cached as base64 so later events can look up a node's type through
            // getSelectedNode without querying again.
            this.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));

            this.getPageCache().put(HEADNODEID, rootId);

            TreeView tree = this.getControl("treeviewap");
            tree.deleteAllNodes();
            tree.addNode(root);
            this.getView().updateView("treeviewap");
            // With at least one dataset, the first one is focused and clicked so its accounts load
            // immediately; FOCUSNODEID then receives whatever the tree state reports as focused.
            if (root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null) {
                tree.focusNode(root.getChildren().get(0));
                tree.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
                treeOnClick(tree);
            }
            this.getPageCache().put(FOCUSNODEID, tree.getTreeState().getFocusNodeId());

        }
    }


    /**
     * Marks a node and, recursively, every descendant as opened; a null node is ignored.
     */
    public static void spreadAllNode(TreeNode treenode) {
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(true);
        if (null != treenode.getChildren()) {
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode t : nodes) {
                spreadAllNode(t);
            }
        }
    }

    /**
     * Only dataset nodes load members; focusing the root, whose data is "catalog", leaves the grid
     * empty after the deletion. Unlike refreshList, the edit-tracking caches are not cleared here,
     * so ids recorded under a previous dataset stay cached.
     */
    protected void treeOnClick(TreeView tree) {

        TreeEntryGrid treeEntry = this.getControl("treeentryentity");

        String nodeId = tree.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return;
        }
        getModel().deleteEntryData("treeentryentity");
        TreeNode treeNode = getSelectedNode(nodeId);
        if ("dataset".equals(treeNode.getData())) {
            refreshAccountEntry(treeEntry, nodeId);
        }
        getPageCache().put(FOCUSNODEID, nodeId);
    }

    /**
     * Groups the flat maps by parentid, then createNode attaches children starting from headId.
     * Example: maps {id 11, parentid R} and {id 12, parentid R} with headId R give the root two
     * children, 11 then 12, in list order.
     */
    private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);

        }

        return createNode(root, nodeMap, headId);
    }

    /**
     * Depth-first: each child gets its own subtree before it is added, so sibling order follows
     * the input list. Maps whose parent id is never reached from headId are left out. A node's
     * text is name followed by number in parentheses, e.g. "Sales(DS01)", and its data holds the
     * map's type, which treeOnClick compares with "dataset".
     */
    private TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(16);
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {

                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name") + '(' + map.get("number") + ')');
                entry.setData(map.get("type"));

                // 下一层
                String entryHeadId = map.get("id");
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }

        return root;

    }

    /**
     * Returns the focused left-tree node id, or null when nothing is focused; search and save
     * parse it as the dataset id.
     */
    public String getCurrentNodeId() {
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        return treeView.getTreeState().getFocusNodeId();
    }


    /**
     * Throws a business exception when initTree has not cached a tree in this page; each call
     * deserializes a new copy, so changes to the returned nodes are not written back.
     */
    public TreeNode getCacheLefTreeRoot() {
        String rootStr = this.getPageCache().get("treelist");
        TreeNode root = null;
        if (rootStr == null) {
            throw new KDBizException(ResManager.loadKDString("\u5de6\u6811\u7f13\u5b58\u83b7\u53d6\u5931\u8d25\u3002", "AccountMemberBatchUpdatePlugin_4", "epm-eb-formplugin"));
        } else {
            root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootStr);
        }
        return root;
    }

    private TreeNode getSelectedNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        // The node is looked up in the cached copy of the tree, not in the live control.
        TreeNode root = this.getCacheLefTreeRoot();
        TreeNode currentNode = root.getTreeNode(nodeId, 20);
        return currentNode;
    }

    /**
     * Reloads the focused dataset's members from the database and drops both edit-tracking caches,
     * so unsaved grid edits are neither saved nor remembered afterward.
     */
    private void refreshList() {
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        String nodeId = tree.getTreeState().getFocusNodeId();
        if (nodeId == null) {
            return;
        }

        cacheAccountIds(getPageCache(), CACHE_ACCOUNT_IDS, null);
        cacheAccountIds(getPageCache(), CACHE_ACCOUNT_AGG_IDS, null);
        getModel().deleteEntryData("treeentryentity");
        TreeNode treeNode = getSelectedNode(nodeId);
        if ("dataset".equals(treeNode.getData())) {
            refreshAccountEntry(treeEntry, nodeId);
        }
    }

    private String getSelectMemberField() {
        return "id,name,number,shownumber,dseq,parent,aggoprt,accounttype,drcrdirect,description," +
                "level,isleaf,storagetype";
    }

    /**
     * The node id is the dataset id, parsed as a long. Members must belong to the model and either
     * to the dataset or be the member numbered Account, so the account root also comes back as a
     * row.
     */
    private void refreshAccountEntry(TreeEntryGrid treeEntry, String datasetId) {
        String menberentityid = "epm_accountmembertree";

        String selectMemberFields = getSelectMemberField();

        long modelId = getModelId();
        QFilter qFilter = new QFilter("dataset", "=", Long.parseLong(datasetId));
        QFilter rootQf = new QFilter("number", "=", "Account");
        QFilter modelQf = new QFilter("model", "=", modelId);

        Set<Long> permIds = DimMembPermUtil.getDimManagerHasPermMembIds(modelId,
                UserUtils.getUserId(), SysDimensionEnum.Account.getNumber(), null, false);
        QFilter[] memberFilters;
        // A null permission set means no restriction by id; otherwise only permitted dataset
        // members load, while the Account root still comes in through the or branch.
        if (permIds == null) {
            memberFilters = new QFilter[]{qFilter.or(rootQf), modelQf};
        } else {
            QFilter perQf = new QFilter("id", "in", permIds);
            memberFilters = new QFilter[]{qFilter.and(perQf).or(rootQf), modelQf};
        }

        DynamicObjectCollection members = QueryServiceHelper.query(menberentityid, selectMemberFields, memberFilters,
                "dseq");

        List<String> properties = getProperties();
        // With no rows the grid stays empty and is neither collapsed nor locked.
        if (members.size() == 0) {
            return;
        } else {
            TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(getModel(), members, properties, true);
        }
        // Everything collapses and only row 0 reopens, so just the first row's direct children
        // show.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(0);

        //锁定根节点整行
        dealEntryLock();

        getView().updateView("treeentryentity");
    }

    /**
     * Returns a new mutable list on each call, which getPropertiesAndLeaf relies on when it
     * appends isleaf.
     */
    private List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.addAll(Arrays.asList(proArr));
        return properties;
    }

    @Override
    public Long getModelId() {
        // The model comes from the F7 selection, whereas Search and preAndNextSearch read the
        // "model" page cache key.
        return UserSelectUtil.getF7SelectId(this.getView(), "model");
    }

    /**
     * Disables the editable fields of every level-0 row, matched by index in the current entry
     * collection. Example: rows with levels 0, 1, 2, 1 disable only row 0.
     */
    private void dealEntryLock() {
        // 锁定根节点（level为0）所在行的字段
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection docs = billObj.getDynamicObjectCollection("treeentryentity");
        int j = docs.size();
        for (int i = 0; i < j; i++) {
            DynamicObject obj = docs.get(i);
            int level = obj.getInt("level");
            if (level == 0) {
                this.getView().setEnable(Boolean.FALSE, i, "number", "name", "memberid", "aggoprt", "storagetype",
                        "accounttype", "dimentryentity", "drcrdirect", "description");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // A save leaves the grid as it is, so edits kept after a failed save can be retried.
            case "baritemsave":
                batchUpdateDimMemberInfo();
                break;
            // Refresh discards the tracked edit ids as well as the unsaved grid values.
            case "baritemrefresh":
                refreshList();
                break;
            case "baritemclose":
                // Close hands the string "refreshList" back to the parent form.
                getView().returnDataToParent("refreshList");
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        // aggoprt has no break, so an aggregation change is recorded in both caches: the
        // aggregation set for the cube update and the general set so the save picks the row up.
        // The other three fields go to the general set only; changes to any other field are not
        // tracked.
        switch (propertyKey) {
            case "aggoprt":
                propertyChanged_aggOprt(e);
            case "accounttype":
            case "drcrdirect":
            case "description":
                propertyChanged_propertyValue(e);
                break;
            default:
        }
    }

    /**
     * Only the first entry of the change set is recorded; its data entity is the grid row, whose
     * id is the member id.
     */
    protected void propertyChanged_aggOprt(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas != null && changeDatas.length > 0) {
            DynamicObject account = changeDatas[0].getDataEntity();
            propertyChanged_propertyValue(account, CACHE_ACCOUNT_AGG_IDS);
        }
    }

    protected void propertyChanged_propertyValue(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas != null && changeDatas.length > 0) {
            DynamicObject account = changeDatas[0].getDataEntity();
            propertyChanged_propertyValue(account, CACHE_ACCOUNT_IDS);
        }
    }

    /**
     * Read-modify-write on the page cache: the cached set is loaded, the id added and the set
     * written back, so repeated edits of one row keep a single entry. A null row is ignored.
     */
    private void propertyChanged_propertyValue(DynamicObject account, String cacheKey) {
        if (account == null) {
            return;
        }
        Set<Long> accountIds = getAccountIdsFromCache(getPageCache(), cacheKey);
        if (accountIds == null) {
            accountIds = new HashSet<>();
        }
        accountIds.add(account.getLong("id"));

        cacheAccountIds(getPageCache(), cacheKey, accountIds);
    }

    /**
     * A null or empty set removes the key instead of caching an empty array, so callers pass null
     * to clear. Example: {101, 102} is stored as "[101,102]".
     */
    private void cacheAccountIds(@NotNull IPageCache pageCache, String pageCacheKey, Set<Long> accountIds) {
        if (accountIds != null && !accountIds.isEmpty()) {
            pageCache.put(pageCacheKey, JSON.toJSONString(accountIds));
        } else {
            pageCache.remove(pageCacheKey);
        }
    }

    /**
     * A missing or empty cache entry yields a new empty set, never null; otherwise fastjson parses
     * the JSON array written by cacheAccountIds.
     */
    private Set<Long> getAccountIdsFromCache(@NotNull IPageCache pageCache, String pageCacheKey) {
        String cacheStr = pageCache.get(pageCacheKey);
        if (StringUtils.isNotEmpty(cacheStr)) {
            return JSON.parseObject(cacheStr, Set.class);
        }
        return new HashSet<>();
    }

    /**
     * Does nothing without tracked edits. Otherwise it loads the tracked members from
     * epm_accountmembertree, overwrites their four editable fields with the grid values and saves
     * them together.
     */
    private void batchUpdateDimMemberInfo() {
        Set<Long> accountIds = getAccountIdsFromCache(getPageCache(), CACHE_ACCOUNT_IDS);
        if (accountIds == null || accountIds.isEmpty()) {
            return;
        }

        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection entries = billObj.getDynamicObjectCollection("treeentryentity");
        // Grid rows are indexed by member id. A tracked member that is not in the current grid,
        // such as one edited under another dataset, is loaded and saved unchanged.
        Map<Long, DynamicObject> entryMap = entries.stream().filter(Objects::nonNull).collect(Collectors.toMap(doc -> doc.getLong("id"), doc -> doc));

        DynamicObject[] toUpdateMembers = BusinessDataServiceHelper.load("epm_accountmembertree", "id,aggoprt,accounttype,drcrdirect,description", new QFilter("id", "in", accountIds).toArray());
        if (toUpdateMembers != null) {
            for (DynamicObject toUpdateMember : toUpdateMembers) {
                DynamicObject doc = entryMap.get(toUpdateMember.getLong("id"));
                if (doc == null) {
                    continue;
                }
                Object aggoprt = doc.get("aggoprt");
                Object accounttype = doc.get("accounttype");
                Object drcrdirect = doc.get("drcrdirect");
                // Aggregation, account type and direction must be non-empty. The exception is
                // thrown before the try block, so it propagates out of itemClick instead of
                // showing the failure tip; nothing is saved and both caches remain.
                if (aggoprt == null || accounttype == null || drcrdirect == null
                        || StringUtils.isEmpty(aggoprt.toString())
                        || StringUtils.isEmpty(accounttype.toString())
                        || StringUtils.isEmpty(drcrdirect.toString())) {
                    throw new KDBizException(ResManager.loadKDString("\u805a\u5408\u7b97\u6cd5\u3001\u79d1\u76ee\u7c7b\u578b\u3001\u501f\u8d37\u65b9\u5411\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AccountMemberBatchUpdatePlugin_14", "epm-eb-formplugin"));
                }
                toUpdateMember.set("aggoprt", aggoprt);
                toUpdateMember.set("accounttype", accounttype);
                toUpdateMember.set("drcrdirect", drcrdirect);
                toUpdateMember.set("description", doc.get("description"));
            }
        }

        try {
            SaveServiceHelper.save(toUpdateMembers);

            // After saving, the account dimension's version is bumped for the model, using the
            // cached or queried dimension id.
            CubeUtils.updateDimensionVersion(getModelId(), getAndCacheDimId());

            List<Member> members = Lists.newArrayListWithExpectedSize(accountIds.size());
            // The variable is reused: from here on it holds the ids whose aggregation changed.
            accountIds = getAccountIdsFromCache(getPageCache(), CACHE_ACCOUNT_AGG_IDS);
            if (accountIds != null && !accountIds.isEmpty()) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId(), true);
                Dimension accountDim = modelCache.getDimension("Account");
                // For each member whose aggregation changed, its parent is looked up in the model
                // cache and collected; members missing from the cache, or whose parent is not
                // found, are skipped.
                for (Long accountId : accountIds) {
                    Member member = accountDim.getMember(null, accountId);
                    if (member != null) {
                        Member parent = accountDim.getMember(null, member.getParentId());
                        if (parent != null) {
                            members.add(parent);
                        }
                    }
                }

                if (!members.isEmpty()) {
                    // The focused tree node id is taken as the dataset id; only that dataset's
                    // cube receives the parent members, with the config from
                    // ShrekConfigServiceHelper.getBgMDConfig.
                    Dataset dataset = DatasetServiceHelper.getInstance().getDataSet(IDUtils.toLong(getCurrentNodeId()));
                    if (dataset != null) {
                        ShrekConfig config = ShrekConfigServiceHelper.getBgMDConfig();
                        ShrekMemberServiceHelper.updateCubeMembers(modelCache.getModelobj(), Collections.singletonList(dataset), "Account", members, config);
                    }
                }
            }

            // Caches are cleared only after the cube update; exceptions inside the try block are
            // caught and shown as a generic failure tip without being rethrown.
            cacheAccountIds(getPageCache(), CACHE_ACCOUNT_IDS, null);
            cacheAccountIds(getPageCache(), CACHE_ACCOUNT_AGG_IDS, null);
            this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "AccountMemberBatchUpdatePlugin_5", "epm-eb-formplugin"));
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25", "AccountMemberBatchUpdatePlugin_6", "epm-eb-formplugin"));
        }
    }

    /**
     * Returns the cached id of the model's dimension numbered Account, otherwise queries
     * epm_dimension once and caches the result; modelChanged clears the key so a new model queries
     * again.
     */
    private Long getAndCacheDimId() {
        String dimId = this.getPageCache().get("KEY_DIM_ID");
        if (dimId != null) {
            return Long.valueOf(dimId);
        }
        QFilter modelQf = new QFilter("model", "=", this.getModelId());
        QFilter numberQf = new QFilter("number", "=", "Account");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id",
                new QFilter[]{modelQf, numberQf});
        dimId = dynamicObject.getString("id");
        this.getPageCache().put("KEY_DIM_ID", dimId);
        return Long.valueOf(dimId);
    }

    protected void Search(String text, int selectRow, Object selectPk) {
        // beginInit holds model events while the grid is rebuilt; every exit path, including
        // runtime exceptions, calls endInit.
        this.getModel().beginInit();
        try {
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            Long dimensionID = this.getAndCacheDimId();
            String defaultModelId = this.getPageCache().get("model");
            if (kd.bos.util.StringUtils.isEmpty(defaultModelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u4f53\u7cfb\u3002", "AccountMemberBatchUpdatePlugin_7", "epm-eb-formplugin"));
                this.getModel().endInit();
                return;
            }
            Long modelId = Long.valueOf(defaultModelId);
            QFilter qcf = new QFilter("model", "=", modelId);
            // Same member filter as refreshAccountEntry, also restricted to the Account dimension.
            QFilter qcd = new QFilter("dimension", "=", dimensionID);
            QFilter qdataset = new QFilter("dataset", "=", Long.parseLong(this.getCurrentNodeId()));
            QFilter qdroot = new QFilter("number", "=", "Account");
            Set<Long> permIds = DimMembPermUtil.getDimManagerHasPermMembIds(modelId,
                    UserUtils.getUserId(), SysDimensionEnum.Account.getNumber(), null, false);
            if (permIds != null) {
                qdataset = qdataset.and(new QFilter("id", "in", permIds));
            }
            QFilter[] memberFilters = {qcf, qcd, qdataset.or(qdroot)};
            String selectMemberFields = getSelectMemberFields();
            DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), "epm_accountmembertree",
                    selectMemberFields, memberFilters, "dseq");
            int memberSize = members.size();

            if (memberSize == 0) {
                this.getModel().endInit();
                return;
            }
            TreeMap<Integer, Long> rowTreeMapAll = new TreeMap<>();
            // Keys are positions below memberSize: rowTreeMap holds the matching ids, and
            // rowTreeMapAll is searched below for the selected member's position.
            TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, rowTreeMapAll, true);
            if (rowTreeMap.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002", "AccountMemberBatchUpdatePlugin_8", "epm-eb-formplugin"));
                treeEntry.selectRows(0);
                this.getModel().endInit();
                return;
            }
            // Matches in ascending key order become the navigation list; by default the first
            // match is focused and the cursor is 0.
            List<Long> rowList = new ArrayList<>(rowTreeMap.values());
            this.getPageCache().put(rowlist, SerializationUtils.toJsonString(rowList));
            long focusID = rowList.get(0);
            this.getPageCache().put(rowcount, "0");

            // When a row other than the first is selected, navigation starts at the first match at
            // or after the selected member's position, and the cursor becomes that match's
            // ordinal; an id not found in rowTreeMapAll counts as position 0. Example: matches at
            // positions 2, 7 and 12 with the selected member at 5 give focus 7 and rowcount 1.
            if (selectRow > 0 && selectPk != null) {
                int realSelectRow = 0;
                Iterator<Map.Entry<Integer, Long>> iter = rowTreeMapAll.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Long> entry = iter.next();
                    if (entry.getValue().toString().equals(String.valueOf(selectPk))) {
                        realSelectRow = entry.getKey();
                        break;
                    }
                }

                for (int i = realSelectRow; i < memberSize; i++) {
                    if (rowTreeMap.get(i) != null) {
                        focusID = rowTreeMap.get(i);
                        Iterator<Map.Entry<Integer, Long>> iterRowTreeMap = rowTreeMap.entrySet().iterator();
                        int selectRowCount = 0;
                        while (iterRowTreeMap.hasNext()) {
                            Map.Entry<Integer, Long> entrySelRow = iterRowTreeMap.next();
                            if (entrySelRow.getValue().equals(focusID)) {
                                break;
                            }
                            selectRowCount++;
                        }
                        this.getPageCache().put(rowcount, selectRowCount + "");
                        break;
                    }
                }
            }

            // isCol is true here, so the grid collapses from the top before expanding to the
            // focus.
            dealEbMembSearch(modelId, dimensionID, String.valueOf(focusID), "epm_accountmembertree", true);
            this.getPageCache().put(allshowrowid, SerializationUtils.toJsonString(new HashSet<>()));
            this.getModel().endInit();
        } catch (RuntimeException ex) {
            this.getModel().endInit();
            throw ex;
        }
    }

    public void dealEbMembSearch(Long model, Long dimension, String focusID, String entityname, boolean isCol) {
        List<String> parentlist = SearchHelper.getOrgParentNodeList(model, dimension, focusID, entityname);

        Set<String> allShowRowid = new HashSet<>();
        allShowRowid.add(String.valueOf(focusID));

        // The focus id is placed at index 0 ahead of its ancestors. removeExistNodeForSearchShow
        // trims the list to the focus through the deepest ancestor already shown and returns the
        // grid rows of the matched ancestors.
        parentlist.add(0, focusID);
        // 根据搜索到的父节点的序列过滤出不需要再加入的父节点Id
        List<Integer> matchRowIndex = removeExistNodeForSearchShow(parentlist,
                this.getModel().getEntryEntity("treeentryentity"));

        // A list of size 1 means the focus row itself is already in the grid: it is selected, and
        // the other matched rows, its ancestors, are expanded.
        if (parentlist.size() == 1) {
            // 定位到已经存在的目标id上
            TreeEntryGrid entryGrid = this.getControl("treeentryentity");
            entryGrid.selectRows(matchRowIndex.get(matchRowIndex.size() - 1));
            matchRowIndex.remove(matchRowIndex.size() - 1);
            int[] pRowIndexs = new int[matchRowIndex.size()];
            for (int i = 0; i < matchRowIndex.size(); i++) {
                pRowIndexs[i] = matchRowIndex.get(i);
            }
            entryGrid.expandOne(pRowIndexs);
        } else {

            // 移除目标节点本身，只保留父节点
            parentlist.remove(0);
            // 加载搜索对应父节点的所有子节点
            QFilter qcd = new QFilter("dimension", "=", dimension);

            // Children of each remaining ancestor are queried, from the one already shown down
            // toward the focus, so every sibling along the path appears; the shown ancestor is
            // added as well, and its grid row is the insertion point. Example: after removing
            // focus F from [F, P, G], the children of G and of P, plus G itself, are inserted
            // under G's row.
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                String parentid = parentlist.get(i);
                QFilter qf1 = new QFilter("parent", "=", parentid);
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityname, "id",
                        new QFilter[]{qcd, qf1});
                if (theSameLevel != null && theSameLevel.size() > 0) {
                    for (DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
            allShowRowid.add(parentlist.get(parentlist.size() - 1));
            insertAndRefreshTreeEntry(allShowRowid, entityname, Long.parseLong(focusID), isCol,
                    matchRowIndex.get(matchRowIndex.size() - 1), parentlist.get(parentlist.size() - 1));
        }

    }

    /**
     * Loads the collected members, lets SearchHelper insert them under parentRow and return the
     * focus row, then sets the expand state: collapse from row 0 when col is set, collapse the
     * inserted block, expand the rows TreeEntryEntityUtils.focus returns, and select the focus
     * row.
     */
    private void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname, long focusID, boolean col, int parentRow,
                                           String parentId) {
        QFilter qf2 = new QFilter("id", "in", allShowRowid.toArray());
        String selectFields = getSelectMemberFields();
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, selectFields, new QFilter[]{qf2});

        if (membercolls.size() == 0) {
            return;
        }
        // 把所有的行都填进去 然后再根据是否有子 加入箭头
        List<String> properties = getPropertiesAndLeaf();
        int focusrow = 0;
        focusrow = SearchHelper.fillTreeEntryEntity(getModel(), membercolls, properties, String.valueOf(focusID),
                parentRow, parentId);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        this.getView().updateView("treeentryentity");
        int[] eids = TreeEntryEntityUtils.focus(getModel(), focusrow);

        if (col) {
            treeEntry.collapse(0);
        }
        // The block starts after the parent row and spans one row fewer than the loaded members,
        // because the parent is among them. Example: parentRow 2 with 5 members collapses rows 3
        // to 6.
        collapseExpNode(parentRow + 1, membercolls.size() - 1, treeEntry);
        treeEntry.expandOne(eids);
        treeEntry.selectRows(focusrow);
    }

    private List<String> getPropertiesAndLeaf() {
        List<String> list = this.getProperties();
        list.add("isleaf");

        return list;
    }

    /**
     * Builds consecutive indexes from beginRow through beginRow + rowCount - 1; zero rows does
     * nothing.
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    /**
     * Field list for search and insertion; unlike getSelectMemberField it aliases id as memberid,
     * adds modifier name and modify time, and omits shownumber.
     */
    protected String getSelectMemberFields() {
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storagetype,modifier.name as modifier,modifyTime,isleaf,level "
                + ",description ,accounttype,drcrdirect";

        return selectMemberFields;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();

        String currentNodeId = getCurrentNodeId();
        if (currentNodeId == null) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5de6\u6811\u8282\u70b9\u3002", "AccountMemberBatchUpdatePlugin_9", "epm-eb-formplugin"));
            return;
        }
        switch (c.getKey().toLowerCase()) {
            case "imageup":
            case "imagedown": {
                preAndNextSearch(c.getKey().toLowerCase());
                break;
            }
            default:
        }
    }

    /**
     * Moves the rowcount cursor through the id list that Search cached under rowlist, refusing to
     * pass either end with a tip, then expands the grid to the new focus without collapsing first.
     * Example: rowList [40, 41, 42] with cursor 1: up focuses 40 and down focuses 42; at cursor 2,
     * down only shows the tip.
     */
    private void preAndNextSearch(String key) {
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String rowcache = this.getPageCache().get(rowlist);
            // Without a prior search there is no list; Search writes the cursor right after the
            // list, so once the list exists the cursor does too.
            if (rowcache == null) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u641c\u7d22\u76f8\u5173\u5185\u5bb9", "AccountMemberBatchUpdatePlugin_10", "epm-eb-formplugin"));
                return;
            }
            Long dimensionID = getAndCacheDimId();
            Long defaultModelId = Long.valueOf(getPageCache().get("model"));
            String menberentityid = "epm_accountmembertree";
            List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache,
                    List.class);
            int rowCount = Integer.parseInt(getPageCache().get(rowcount));

            if ("imageup".equals(key)) {
                if (0 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u6761\u5185\u5bb9\u3002", "AccountMemberBatchUpdatePlugin_11", "epm-eb-formplugin"));
                    return;
                }

                rowCount--;
                getPageCache().put(rowcount, String.valueOf(rowCount));
                Long focusID = rowList.get(rowCount);
                dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, false);
            } else {
                if (rowList.size() - 1 == rowCount) {
                    getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u6761\u5185\u5bb9\u3002", "AccountMemberBatchUpdatePlugin_12", "epm-eb-formplugin"));
                    return;
                }

                rowCount++;
                getPageCache().put(rowcount, String.valueOf(rowCount));
                Long focusID = rowList.get(rowCount);
                dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, false);
            }
        }
    }

    /**
     * Walks the grid rows top-down. Each row found in parentlist must have an index no greater
     * than the previous match, otherwise a business exception asks for a refresh. Matched row
     * positions are returned in grid order, and the walk stops once the focus, at index 0, is
     * matched.
     */
    public static List<Integer> removeExistNodeForSearchShow(List<String> parentlist,
                                                             DynamicObjectCollection currentRowObjs) {
        int rowIndex = 0;

        // 如果当前树分录是空的 则parentlist依旧是原来的结构
        // 若当前有值，按照树的结构，需要解析出parentlist中需要展现的行
        // 第一个父节点Id 把它的索引 也存入到matchRowIndex中
        int lastIndex = parentlist.size();
        int currentIndex = lastIndex; // 由于parentlist存入顺序是从小往大的 故模拟往上遍历的状态

        List<Integer> pRowIndexs = new ArrayList<>();
        // An empty grid leaves parentlist untouched and returns no rows.
        if (!currentRowObjs.isEmpty()) {
            for (DynamicObject row : currentRowObjs) {
                String rowId = row.getString("id");
                if (parentlist.contains(rowId)) {
                    // 查询出来在parentlist中，在parentlist中的索引>currentIndex，说明更新树结构了
                    if (parentlist.indexOf(rowId) > currentIndex) {
                        throw new KDBizException(ResManager.loadKDString("\u5df2\u66f4\u65b0\u6210\u5458\u7ed3\u6784\uff0c\u8bf7\u5237\u65b0\u3002", "AccountMemberBatchUpdatePlugin_13", "epm-eb-formplugin"));
                    }
                    pRowIndexs.add(rowIndex);
                    currentIndex = parentlist.indexOf(rowId);
                }
                if (currentIndex == 0) {
                    break;
                }
                rowIndex++;
            }
        }

        // 若树结构是更新了 则 currentIndex=lastIndex-1 并且树中最顶层节点也没在第一个，说明取错缓存了或者更新树结构了
        if (currentIndex == lastIndex - 1 && lastIndex != 1) {
            throw new KDBizException(ResManager.loadKDString("\u5df2\u66f4\u65b0\u6210\u5458\u7ed3\u6784\uff0c\u8bf7\u5237\u65b0\u3002", "AccountMemberBatchUpdatePlugin_13", "epm-eb-formplugin"));
        }

        // 直接把不需要加入的节点置空 防止移动数据
        for (int i = lastIndex - 1; i >= 0; i--) {
            if (currentIndex < i) {
                parentlist.set(i, null);
            }
        }
        // 移除所有值为null的项
        parentlist.removeIf(pid -> pid == null);
        return pRowIndexs;
    }

}
