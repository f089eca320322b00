/*
 * Imports either cost items or accounting subjects from a source base-data tree on the left into
 * the model's account dimension member tree on the right. The combo field picks which of the two,
 * and getType reads it on every call, so most overrides branch on it and change together when the
 * user switches type. The left tree is built under a synthetic root, coloured against the cached
 * right root, and the import type is cached for later steps. cacheParams stores the dataset id and
 * number in the page cache, and getDatasetId later reads and memoizes that id. Each member created
 * on the right gets fixed attribute values and, when the model has one, a Money metric entry.
 */
package kd.epm.eb.formplugin.importplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.SystemImportPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.compress.CompressParams;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.common.utils.tree.TreeSearchUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.SysImportUtils;
import kd.epm.eb.formplugin.importplugin.sysimport.TreeNodeData;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * Base-class hooks supply tree building, colouring and moving; this class chooses the source
 * queries, move targets, dataset and member defaults.
 */
public class AccountSysImport extends DimSysImportBasePlugin {
    /**
     * The Money metric row of the current model, loaded on the first setMemberOtherInfo call;
     * while it stays null the query is repeated on each call.
     */
    private DynamicObject metric = null;
    /**
     * Page cache key under which cacheParams stores the dataset id for getDatasetId to read.
     */
    public static final String DATASET = "dataset";
    /**
     * Used both as the custom-parameter key read from the opening view and as the page cache key,
     * so the same number moves from one to the other.
     */
    private static final String DATASET_NUMBER = "dataset_number";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected boolean initLeftTreeQuery() {
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void cacheParams() {
        super.cacheParams();

        Long modelId = getModelId();

        //form打开获取，需根据modelId再重新赋值给缓存
        String datasetId = (String) PluginUtils.getCustomParams(getView(), "datasetId");
        // Both values may be null here if the opener passed no such parameters; they are stored as
        // they are unless the branch below replaces them.
        String datasetNumber = (String) PluginUtils.getCustomParams(getView(), AccountSysImport.DATASET_NUMBER);

        // For new EB models the passed values are ignored and the model's default eb_dataset
        // supplies both id and number.
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            datasetId = datasetObj.getString("id");
            datasetNumber = datasetObj.getString("number");
        }

        getPageCache().put(AccountSysImport.DATASET, datasetId);

        getPageCache().put(AccountSysImport.DATASET_NUMBER, datasetNumber);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String prop = e.getProperty().getName();
        // The source tree depends on the selected type, so changing the combo rebuilds the left
        // tree.
        if ("combofield".equals(prop)) {
            initLeftTree();
        }
    }

    @Override
    protected void collapseAll() {
        super.collapseAll();
    }

    /**
     * 构建左树并按右树着色，同时缓存导入参数。
     *
     * @see SysImportUtils
     */
    @Override
    protected TreeNode getLeftRoot() {
        // Cost items and accounting subjects are compared by enum identity here, while the other
        // methods test for a null type base-data key instead.
        AccountSystemInportTypeEnum typeEnum = getType();
        TreeNodeData treeNodeData;

        // 直接获取树节点数据，查询逻辑封装于 SysImportUtils 内。
        if (typeEnum == AccountSystemInportTypeEnum.COST_ITEMS) {
            treeNodeData = SysImportUtils.EXPENSE_ITEM.queryExpenseItem(typeEnum);
        } else if (typeEnum == AccountSystemInportTypeEnum.ACCOUNT_SUBJECTS) {
            treeNodeData = SysImportUtils.ACCOUNT.queryAccount(typeEnum);
        } else {
            // Any other import type fails here, before any tree is built or anything is cached.
            throw new KDBizException("biz is not impl.");
        }

        // Falls back to an empty map so the root can still be inserted and a tree with only the
        // root is built.
        Map<String, TreeNode> allNode = (treeNodeData != null && treeNodeData.getAllNodeMap() != null) ?
                treeNodeData.getAllNodeMap() : Maps.newHashMap();

        TreeNode root = getRoot();
        // The synthetic root goes into the same map handed to buildTree, keyed by its id "0".
        allNode.put(root.getId(), root);

        // Ids and numbers of nodes already moved are read from the view's cache and passed to
        // buildTree with the node map.
        Set<String> cacheMoveIds = SysImportUtils.getCacheMoveNodeData("CACHE_MOVE_NODE_IDS", getView());

        Set<String> cacheMoveNumbers = SysImportUtils.getCacheMoveNodeData("CACHE_MOVE_NODE_NUMBER", getView());
        buildTree(allNode, cacheMoveIds, cacheMoveNumbers, true);

        initTreeColor(getLeftTree(), root, getCacheRightRoot(), false);
        SystemImportPojo systemImportPojo = new SystemImportPojo();
        systemImportPojo.setDimensionNumberString(SysDimensionEnum.Account.getNumber());
        systemImportPojo.setAccountSystemInportTypeEnum(typeEnum);
        // Records the account dimension number and current type in the page cache for later import
        // steps.
        CacheUtils.putBySerialize(getPageCache(), systemImportPojo);

        return root;
    }

    /**
     * Builds the synthetic "all" root with id "0" and an empty parent id; its data map repeats
     * those two values so code reading node data sees the same ids.
     */
    protected TreeNode getRoot() {
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部", "EntitySysImport_0", "epm-eb-formplugin"));
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", "0");
        dataMap.put("parentid", "");
        root.setData(dataMap);
        return root;
    }

    /**
     * 设置移动类型、源与目标实体及目标过滤条件。
     */
    @Override
    protected TreeMoveUtils.MoveParam getMoveParam() {
        TreeMoveUtils.MoveParam moveParam = super.getMoveParam();

        AccountSystemInportTypeEnum typeEnum = getType();
        // A null type base-data key marks cost items; getCompressParams, querySourceChildren and
        // getAllGoRightBySelectNodes use the same test.
        if (typeEnum.getTypeBaseDataKey() == null) {
            // 费用项目
            moveParam.isExpenseItem = true;
        } else {
            moveParam.isAccount = true;
        }
        moveParam.SOURCE_ENTITY_NUMBER = typeEnum.getBaseDataKey();
        // The move always targets the account member tree, limited by the filters below to the
        // current model and dimension.
        moveParam.TARGET_ENTITY_NUMBER = SysDimensionEnum.Account.getMemberTreemodel();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getModelId());
        builder.and("dimension", "=", getDimId());
        moveParam.TARGET_FILTERS = builder.toArray();
        // Whether children move with a node comes straight from the allchildren field on the form.
        moveParam.includeChildren = (Boolean) getModel().getValue("allchildren");
        // The left tree's synthetic root is never itself moved, only nodes beneath it.
        moveParam.isCanMoveRoot = false;
        moveParam.datasetId = getDatasetId();
        moveParam.compressParams = getCompressParams();
        return moveParam;
    }

    @Override
    protected void setMoveAllParams(TreeMoveUtils.MoveParam moveParam) {
        super.setMoveAllParams(moveParam);
        TreeNode root = getCacheLeftRoot();
        // For move-all, the source nodes come from the cached left root through the selection rule
        // in getAllGoRightBySelectNodes.
        moveParam.sourceNodes = getAllGoRightBySelectNodes(root);
    }

    protected AccountSystemInportTypeEnum getType() {
        // The combo stores the type as an index string, which getEnumByIndex maps back to the
        // enum.
        String typeIndex = (String) getModel().getValue("combofield");
        return AccountSystemInportTypeEnum.getEnumByIndex(typeIndex);
    }

    @Override
    protected CompressParams getCompressParams() {
        AccountSystemInportTypeEnum typeEnum = getType();
        if (typeEnum.getTypeBaseDataKey() == null) {
            // 费用项目
            return SysImportUtils.EXPENSE_ITEM.getCompressParams(getDimNumber());
        }
        return SysImportUtils.ACCOUNT.getCompressParams(getDimNumber());
    }

    /**
     * 查询源节点的全部下级
     */
    @Override
    protected List<TreeNode> querySourceChildren(TreeMoveUtils.MoveParam moveParam) {
        AccountSystemInportTypeEnum typeEnum = getType();
        TreeNodeData treeNodeData;
        if (typeEnum.getTypeBaseDataKey() == null) {
            // 费用项目
            treeNodeData = SysImportUtils.EXPENSE_ITEM
                    .getExpenseItemByAllChild(moveParam.currentNode, true);
        } else {
            treeNodeData = SysImportUtils.ACCOUNT
                    .getAccountByAllChild(moveParam.currentNode, true);
        }
        // A null result from the query becomes an empty list, so callers can iterate without a
        // null check.
        return (treeNodeData != null) ? treeNodeData.getChildren() : Collections.emptyList();
    }

    /**
     * 分步加载展开节点的下级
     *
     * @param expendNode
     * @param target
     * @param hasAll     是否含all节点
     * @param hasSelfByAll
     */
    @Override
    protected List<TreeNode> stepLoadChildren(TreeNode expendNode, boolean target, boolean hasAll, boolean hasSelfByAll) {
        List<TreeNode> children;
        // For the target tree the children already held by the expanded node are reused and passed
        // through cloneNode; no query is made.
        if (target) {
            List<TreeNode> allNodes = TreeNodeUtils.getChildren(expendNode, hasSelfByAll);
            children = TreeNodeUtils.cloneNode(allNodes);
        } else {
            // For the other tree the children are queried from members of the current model,
            // dimension, dataset and member key beneath the expanded node.
            children = SysImportUtils.MEMBER.queryMember(getModelId(), getDimId(), getDatasetId(), getMemberKey()
                    , false, expendNode, hasAll
                    , hasSelfByAll, 0).getChildren();
        }

        return children;
    }

    @Override
    protected TreeSearchUtils.TreeSearchData getSearchData(String searchText, boolean leftTree) {
        TreeSearchUtils.TreeSearchData searchData = super.getSearchData(searchText, leftTree);

        // The left tree is searched within its own nodes with the consumer cleared; the right tree
        // is not searched that way.
        if (leftTree) {
            searchData.consumer = null;
            searchData.searchTree = true;
        } else {
            searchData.searchTree = false;
        }

        return searchData;
    }

    /**
     * 是否追加过滤条件：不需要
     */
    @Override
    protected void setOtherFilter(TreeSearchUtils.TreeSearchData treeSearchData, String viewType) {
    }

    /**
     * Memoized dataset id; the first getDatasetId call fixes it for the life of this plugin
     * instance.
     */
    private Long datasetId = null;

    @Override
    protected Long getDatasetId() {
        // New EB models use the default eb_dataset id; other models convert the string cached by
        // cacheParams, so cacheParams must run first or the cached value is missing.
        if (datasetId == null) {
            if (NewEbAppUtil.isNewEbModel(getModelId())) {
                DynamicObject defaultDataset = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
                datasetId = defaultDataset.getLong("id");
            } else {
                datasetId = IDUtils.toLong(getPageCache().get(AccountSysImport.DATASET));
            }
        }
        return datasetId;
    }

    @Override
    protected void setMemberOtherInfo(DynamicObject treeMem) {
        // Every member created by the import gets these fixed attribute values; the dataset is set
        // only when one was resolved.
        treeMem.set("datatype", "0");
        treeMem.set("accounttype", "50");
        treeMem.set("drcrdirect", "0");
        treeMem.set("aggoprt", "1");
        treeMem.set("storagetype", "2");
        Long datasetId = getDatasetId();
        if (datasetId != null) {
            treeMem.set("dataset", datasetId);
        }

        // 为成员添加模型的Money指标
        if (metric == null) {
            metric = getMetricMember();
        }

        // Without a Money metric in the model the member is saved with no metric entry.
        if (metric == null) {
            return;
        }

        // Appends one metric row to the member's entryentity, copying the metric id and using its
        // isagg flag as istopoly.
        DynamicObjectCollection entry = (DynamicObjectCollection) treeMem.get("entryentity");
        DynamicObject newMetric = entry.addNew();

        newMetric.set("metric", metric.getLong("id"));
        newMetric.set("istopoly", metric.getBoolean("isagg"));
        newMetric.set("databytime", "0");
        newMetric.set("skip", "0");
        newMetric.set("change", "1");
    }

    private DynamicObject getMetricMember() {
        // Looks for the metric member numbered Money within the current model only; queryOne gives
        // one row.
        QFilter q1 = new QFilter("number", "=", "Money");
        QFilter q2 = new QFilter("model", "=", getModelId());
        return QueryServiceHelper.queryOne("epm_metricmembertree", "id,datatype,masterid,name,number,isagg", new QFilter[]{q1, q2});
    }

    @Override
    protected String getTreeModelType() {
        return "epm_accountmembertree";
    }

    @Override
    protected String getBackSlipMsg() {
        return ResManager.loadKDString("已经跳过已保存的科目。如需清除已保存的科目，请在成员列表中删除。", "AccountSysImport_2", "epm-eb-formplugin");
    }

    @Override
    protected String getNoticeMessage(boolean verifyName) {
        // isBgmd selects which numbered list explains skipped nodes; verifyName adds a final
        // name-exists item.
        if (isBgmd()) {
            return getBgmdTip(verifyName);
        }
        return getEbTip(verifyName);
    }

    private String getEbTip(boolean verifyName) {
        StringBuilder tip = new StringBuilder();
        tip.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "AccountSysImport_11", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("2、左侧编码存在非法字符，如惊叹号等；", "AccountSysImport_12", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("3、左侧编码以半角小数点、下划线、减号开头；", "AccountSysImport_13", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("4、左侧编码中两个小数点之间不存在其他字符；", "AccountSysImport_14", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("5、左侧编码以._inv结尾；", "AccountSysImport_16", "epm-eb-formplugin")).append("\n");
        // Without name checks the list ends at item 6, the reserved words; with them it runs to 7.
        if (verifyName) {
            tip.append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'；", "DimSysImportBasePlugin_39", "epm-eb-formplugin")).append("\n")
                    .append(ResManager.loadKDString("7、右侧名称已存在。", "DimSysImportBasePlugin_40", "epm-eb-formplugin"));
        } else {
            tip.append(ResManager.loadKDString("6、左侧编码为保留字：'all', 'none', 'null', 'other'。", "AccountSysImport_15", "epm-eb-formplugin"));
        }
        return tip.toString();
    }

    private String getBgmdTip(boolean verifyName) {
        StringBuilder tip = new StringBuilder();
        tip.append(ResManager.loadKDString("1、右侧编码已存在（或因权限问题无法查看）；", "AccountSysImport_4", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("2、其他数据集已存在相同编码的科目；", "AccountSysImport_5", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("3、左侧编码存在非法字符，如惊叹号等；", "AccountSysImport_6", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("4、左侧编码以半角小数点、下划线、减号开头；", "AccountSysImport_7", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("5、左侧编码中两个小数点之间不存在其他字符；", "AccountSysImport_8", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("6、左侧编码以._inv结尾；", "AccountSysImport_17", "epm-eb-formplugin")).append("\n")
                .append(ResManager.loadKDString("7、左侧编码为保留字：'all', 'none', 'null', 'other'；", "AccountSysImport_10", "epm-eb-formplugin")).append("\n");
        // This list has two extra items, so it ends at 8 without name checks and at 9 with them.
        if (verifyName) {
            tip.append(ResManager.loadKDString("8、会计科目的分类不会被选择到右侧；", "DimSysImportBasePlugin_41", "epm-eb-formplugin")).append("\n")
                    .append(ResManager.loadKDString("9、右侧名称已存在。", "DimSysImportBasePlugin_42", "epm-eb-formplugin"));
        } else {
            tip.append(ResManager.loadKDString("8、会计科目的分类不会被选择到右侧。", "DimSysImportBasePlugin_23", "epm-eb-formplugin"));
        }
        return tip.toString();
    }

    @Override
    protected void allGoRight() {
        super.allGoRight();
    }

    /**
     * 费用项目直接返回根的下级；会计科目跳过分类节点，只收集其下的科目。
     */
    @Override
    protected List<TreeNode> getAllGoRightBySelectNodes(TreeNode root) {
        AccountSystemInportTypeEnum typeEnum = getType();
        // Cost items: the root's direct children are returned as they are, so this branch can
        // return null when the root has no children.
        if (typeEnum.getTypeBaseDataKey() == null) {
            return root.getChildren();
        }
        // Accounting subjects: each child of the root is scanned with the recursive overload,
        // collecting nodes in tree order.
        List<TreeNode> selectedNodes = Lists.newLinkedList();
        if (root != null && root.getChildren() != null) {
            for (TreeNode type : root.getChildren()) {
                getAllGoRightBySelectNodes(type, selectedNodes);
            }
        }
        return selectedNodes;
    }

    /**
     * Descends through nodes whose isType property is "1" and collects every other node, without
     * visiting beneath a collected node. For example, root → category A → category B → subjects
     * 1001 and 1002 yields [1001, 1002].
     */
    protected void getAllGoRightBySelectNodes(TreeNode current, List<TreeNode> selectedNodes) {
        if (current == null || current.getChildren() == null) {
            return;
        }
        for (TreeNode child : current.getChildren()) {
            // A node with no isType property is treated as a subject and collected.
            if (StringUtils.equals((String) TreeNodeUtils.getNodeProperties("isType", child), "1")) {
                getAllGoRightBySelectNodes(child, selectedNodes);
            } else {
                selectedNodes.add(child);
            }
        }
    }

}
