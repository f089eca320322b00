/*
 * Shows, for a chosen model, business model, dimension and optional dimension view, the member
 * tree of that dimension on the left and, in the grid, which users or user groups hold data
 * permissions that reach the focused member and through which rule. Changing the dimension or view
 * rebuilds both tree and grid through initData, while a node click or refresh reruns only
 * initEntry or both. initEntry collects the focused member's ancestor chain in each related view
 * plus the custom property values on those members, fetches the permission records for all of
 * those ids, and hands them to parsePermRecord. parsePermRecord groups records by dimension
 * combination and user, resolves single-dimension records by walking ancestors and multi-dimension
 * records by comparing rows, then writes the matches as grid rows. Search results live as JSON in
 * the page cache under one key, so the arrow buttons can step through them across requests.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.pojo.serch.SearchType;
import kd.epm.eb.common.pojo.serch.TreeSearchInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Acts as its own F7, tree-click and search-enter listener; registerListener wires these, plus the
 * click, toolbar item-click and grid hyperlink handlers, to the controls named by the keys below.
 */
public class DataPermByMemberPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener, SearchEnterListener {

    /**
     * Field keys of the form model; getValue(key, "id") or getValue(key, "number") reads the
     * selected base data through them, so every getter below depends on these exact keys.
     */
    private static final String modelKey = "model";
    private static final String bizModelKey = "bizmodel";
    private static final String dimensionKey = "dimension";
    private static final String dimViewKey = "dimview";
    private static final String treeViewKey = "treeviewap";
    private static final String entryEntityKey = "entryentity";

    private static final byte allPermVal = 13;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // f7监听
        addF7SelectListener(this, new String[]{modelKey, bizModelKey, dimensionKey, dimViewKey});
        addTreeNodeClickListener(this, treeViewKey);
        // 左树搜索
        Search search = (Search) this.getControl("treesearch");
        search.addEnterListener(this);
        // The up and down arrow buttons are handled in click, which steps through the search
        // result cached by search.
        this.addClickListeners(new String[]{"treeup", "treedown"});

        this.addItemClickListeners("toolbar_main");
        EntryGrid entryGrid = this.getControl(entryEntityKey);
        // Every hyperlink click in the grid reaches hyperLinkClick, which reacts only to the
        // permway column.
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultVal();
    }

    /**
     * Custom params arrive as strings and are parsed with Long.valueOf, so a non-numeric value
     * throws NumberFormatException; missing or empty params leave the fields unset.
     */
    private void setDefaultVal() {
        String modelId = (String) getCustomFormParam("modelId");
        String bizModelId = (String) getCustomFormParam("bizModelId");
        if(notEmpty(modelId)){
            this.getModel().setValue(modelKey, Long.valueOf(modelId));
            // For a model that is not BGMD, the business model field is hidden; needDimView also
            // returns false for such models, so the view field stays hidden as well.
            if (!ModelServiceHelper.isBGMDModel(Long.valueOf(modelId))) {
                this.getView().setVisible(false, bizModelKey);
            }
        }
        if(notEmpty(bizModelId)){
            this.getModel().setValue(bizModelKey, Long.valueOf(bizModelId));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only btn_refresh is acted on; other toolbar items fall through to the parent handler.
        if ("btn_refresh".equals(itemKey)) {
            this.refresh();
        }
    }

    // 点击上一个/下一个搜索结果箭头
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if ("treedown".equals(itemKey)) {
            // Passing null makes handleSearch reload the cached TreeSearchInfo, so the arrows only
            // have results after search has stored them.
            handleSearch(null, SearchType.NEXT);
        } else if ("treeup".equals(itemKey)) {
            handleSearch(null, SearchType.PRE);
        }
    }

    /**
     * Does nothing until a dimension is chosen and, when the dimension needs a view, a view is
     * chosen too; otherwise rebuilds tree and grid around the current focus.
     */
    public void refresh() {
        String dimensionNumber = getDimensionNumber();
        Long dimViewId = getDimViewId();
        if (!notEmpty(dimensionNumber) || (needDimView() && !notEmpty(dimViewId))) {
            return;
        }
        TreeView treeView = getTreeView();
        // The focus id is read before initLeftTree deletes all nodes, so the same member is
        // expanded to and refocused after the rebuild.
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        initData(focusNodeId);
    }

    /**
     * 获取/缓存搜索结果树
     *
     * @param treeSearchInfo 搜索结果
     * @return 缓存/获取到的结果
     */
    private TreeSearchInfo getOrCacheTreeSearchInfo(TreeSearchInfo treeSearchInfo) {
        // A non-null argument is serialized and stored, then returned unchanged; with null the
        // cached copy is read back, or a fresh TreeSearchInfo is made when nothing is cached, so
        // the method never returns null.
        if (treeSearchInfo != null) {
            getPageCache().putBigObject("TreeSearchInfo", SerializationUtils.toJsonString(treeSearchInfo));
        } else {
            String cacheStr = getPageCache().getBigObject("TreeSearchInfo");
            if (notEmpty(cacheStr)) {
                treeSearchInfo = SerializationUtils.fromJsonString(cacheStr, TreeSearchInfo.class);
            } else {
                treeSearchInfo = new TreeSearchInfo();
            }
        }
        return treeSearchInfo;
    }

    /**
     * 左上搜索框查询节点
     *
     * @param searchEnterEvent
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // Blank input only shows a tip and leaves any earlier cached result in place.
        if (isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先输入要搜索的内容", "MultiDimMemberF7Plugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String dimensionNumber = getDimensionNumber();
        Long dimViewId = getDimViewId();
        TreeSearchInfo searchInfo = new TreeSearchInfo();
        // When the dimension or a required view is missing, searchInfo stays empty and is still
        // cached, which replaces earlier results.
        if (notEmpty(dimensionNumber) && (!needDimView() || notEmpty(dimViewId))) {
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, dimViewId);
            if (rootMember != null) {
                List<String> nodeIds = new ArrayList<>(16);
                // Matching is a case-sensitive substring test on number or name, so "10" matches
                // both "1001" and "2100".
                if (rootMember.getNumber().contains(text) || rootMember.getName().contains(text)) {
                    nodeIds.add(rootMember.getId().toString());
                }
                if (rootMember.getChildrenNotWithCosmic() != null) {
                    Set<Long> dataSetIds = null;
                    // For the Account dimension of a BGMD model, top-level children whose dataset
                    // is not linked to the business model are skipped, the same filter
                    // initLeftTree applies, so search only finds nodes that exist in the tree.
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                            && ModelServiceHelper.isBGMDModel(this.getModelId())) {
                        dataSetIds = new HashSet<>(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizModelId()));
                    }
                    for (Member child : rootMember.getChildrenNotWithCosmic()) {
                        if (dataSetIds != null && !dataSetIds.contains(child.getDatasetId())) {
                            continue;
                        }
                        // The callback adds the id of each member it is given that matches; ids
                        // are appended in visiting order, and that order is the order the up and
                        // down arrows follow.
                        child.iterate(member -> {
                            if (member.getNumber().contains(text) || member.getName().contains(text)) {
                                nodeIds.add(member.getId().toString());
                            }
                        });
                    }
                }
                searchInfo.setNodeIds(nodeIds);
            }
        }
        // Cached before handleSearch so the arrow buttons find this result even if no match is
        // focused.
        getOrCacheTreeSearchInfo(searchInfo);
        handleSearch(searchInfo, SearchType.ENT);
    }



    /**
     * 选择节点或使用按钮切换节点后
     *
     * @param searchInfo 左树查询结果
     * @param searchType 搜索类型：当前、上一个或下一个
     */
    private void handleSearch(TreeSearchInfo searchInfo, SearchType searchType) {
        if (searchInfo == null) {
            searchInfo = getOrCacheTreeSearchInfo(null);
        }
        if (searchInfo == null || searchInfo.getNodeIds().isEmpty()) {
            this.getView().showTipNotification(searchType.getEmptyTip());
            return;
        }
        String targetNodeId = null;
        // ENT takes the current id, while PRE and NEXT ask TreeSearchInfo for the neighbouring id,
        // moving the position held inside the object.
        if (searchType == SearchType.ENT) {
            targetNodeId = searchInfo.getCurrentId();
        } else {
            if (searchType == SearchType.PRE) {
                targetNodeId = searchInfo.getNodeId(true);//向上
            } else if (searchType == SearchType.NEXT) {
                targetNodeId = searchInfo.getNodeId(false);//向下
            }
        }
        // A null id shows the search type's error tip and leaves the tree focus and the cached
        // position unchanged.
        if (targetNodeId == null) {
            this.getView().showTipNotification(searchType.getErrorTip());
        } else {
            TreeView treeView = this.getControl(treeViewKey);
            // Every id from the target up to the root is expanded so the focused node is visible
            // in a collapsed tree.
            List<Long> allParentNode = getAllParentIds(targetNodeId);
            for (Long nodeId : allParentNode) {
                treeView.expand(String.valueOf(nodeId));
            }
            TreeNode targetNode = new TreeNode();
            targetNode.setId(targetNodeId);
            treeView.focusNode(targetNode);
            // Re-cached after focusing so the moved position survives to the next arrow click.
            getOrCacheTreeSearchInfo(searchInfo);
        }
    }


    /**
     * Resolves the chain with the dimension and view currently on the form, which are the ones the
     * tree was built from.
     */
    private List<Long> getAllParentIds(String focusId) {
        String dimensionNumber = getDimensionNumber();
        Long dimViewId = getDimViewId();
        Long memberId = IDUtils.toLong(focusId);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        return getMemberParents(memberId, dimensionNumber, dimViewId, modelCacheHelper);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (dimensionKey.equals(propName)) {
            dealDimChange();
        } else if (dimViewKey.equals(propName)) {
            dealDimViewChange();
        }
    }


    /**
     * F7选择添加过滤条件
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        if (dimensionKey.equals(propName)) {
            // Limits the dimension picker to dimensions under permission control for the current
            // model.
            customQFilters.add(getDimFilter());
        } else if (dimViewKey.equals(propName)) {
            customQFilters.add(getDimViewFilter());
        }
    }

    private QFilter getDimFilter() {
        List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(getModelId());
        List<Long> dimIds = permControlDim.stream().map(BaseCache::getId).collect(Collectors.toList());
        return new QFilter("id", "in", dimIds);
    }

    /**
     * Lists only the views that the business model's view group holds for the chosen dimension.
     */
    private QFilter getDimViewFilter() {
        Long bizModelId = getBizModelId();
        String dimNum = getDimensionNumber();
        QFilter viewFilter = null;
        List<Long> viewIds = null;
        // getBizModelId turns a missing business model into 0L, so the null check here only guards
        // against an empty dimension.
        if (notEmpty(bizModelId) && notEmpty(dimNum)) {
            viewIds = this.getIModelCacheHelper().getViewGroupViewsByBusModelAndDimNumber(getBizModelId(), dimNum);
        }
        if (notEmpty(viewIds)) {
            viewFilter = new QFilter("id", "in", viewIds);
        } else {
            // With no view ids the filter is id = -1 instead of no filter, so the picker is never
            // left showing every view.
            viewFilter = new QFilter("id", "=", -1L);
        }
        return viewFilter;
    }

    /**
     * Resolves the view the business model assigns to the new dimension and rebuilds the tree and
     * grid once.
     */
    private void dealDimChange() {
        String dimensionNumber = getDimensionNumber();
        Long refViewId = this.getIModelCacheHelper().getViewByBusModelAndDimNumber(getBizModelId(), dimensionNumber);
        // Setting the view lets dealDimViewChange rebuild through the property change event; the
        // direct initData call covers an already empty view, where clearing it would change
        // nothing.
        if (notEmpty(refViewId)) {
            this.getModel().setValue(dimViewKey, refViewId);
        } else {
            Long dimViewId = getDimViewId();
            if (isEmpty(dimViewId)) {
                initData(null);
            } else {
                this.getModel().setValue(dimViewKey, null);
            }
        }
        // Visibility is set after the value changes, so the view field shows only when the new
        // dimension needs one.
        this.getView().setVisible(needDimView(), dimViewKey);
    }

    /**
     * True only for BGMD models whose chosen dimension has views; every other case lets the tree
     * and grid load with a null view.
     */
    private boolean needDimView() {
        if (ModelServiceHelper.isBGMDModel(getModelId())) {
            String dimNumber = getDimensionNumber();
            return dimNumber != null && DimensionViewServiceHelper.hasView(dimNumber);
        }
        return false;
    }

    private void dealDimViewChange() {
        initData(null);
    }


    public Long getDimViewId() {
        return (Long) this.getValue(dimViewKey, "id");
    }

    public String getDimensionNumber() {
        return (String) this.getValue(dimensionKey, "number");
    }

    public Long getDimensionId() {
        return (Long) this.getValue(dimensionKey, "id");
    }

    /**
     * A missing business model becomes 0L, so callers such as getDimViewFilter and the permission
     * queries always receive a number.
     */
    public Long getBizModelId() {
        Long bizModelId = (Long) this.getValue(bizModelKey, "id");
        if (bizModelId == null) {
            bizModelId = 0L;
        }
        return bizModelId;
    }


    @Override
    public Long getModelId() {
        return (Long) this.getValue(modelKey, "id");
    }

    /**
     * The tree is built first because initEntry, when given null, reads the focus from the tree
     * state.
     */
    private void initData(String focusMember) {
        initLeftTree(focusMember);
        initEntry(focusMember);
    }

    /**
     * 初始化左侧树
     * 如果有聚焦成员，则递归展开父节点并聚焦
     */
    private void initLeftTree(String focusMember) {
        TreeView treeView = getTreeView();
        treeView.deleteAllNodes();
        TreeNode root = new TreeNode();
        String dimensionNumber = getDimensionNumber();

        // Cached search results are reset, since their node ids may belong to the previous
        // dimension or view.
        getOrCacheTreeSearchInfo(new TreeSearchInfo());
        List<String> expendNodeIds = new LinkedList<>();
        if (notEmpty(dimensionNumber)) {
            Long dimViewId = getDimViewId();
            // A view is required but not chosen: only the empty root node is added and nothing is
            // expanded.
            if (needDimView() && !notEmpty(dimViewId)) {
                // 需要选择视图
            } else {
                IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
                Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, dimViewId);
                if (rootMember != null) {
                    TreeNode rootMemberNode = buildNode(rootMember);
                    root.addChild(rootMemberNode);

                    List<Member> children = rootMember.getChildrenNotWithCosmic();
                    if (notEmpty(children)) {
                        // The children list is sorted in place by seq, so tree order follows
                        // member sequence rather than cache order.
                        children.sort(Comparator.comparingInt(BaseCache::getSeq));
                        Set<Long> dataSetIds = null;
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)
                                && ModelServiceHelper.isBGMDModel(this.getModelId())) {
                            dataSetIds = new HashSet<>(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(getBizModelId()));
                        }
                        for (Member child : children) {
                            if (dataSetIds != null && !dataSetIds.contains(child.getDatasetId())) {
                                continue;
                            }
                            buildTree(child, rootMemberNode);
                        }
                    }
                    // With a focus, its whole chain from getMemberParents, the focus included, is
                    // expanded; the id must be numeric for Long.valueOf.
                    if (focusMember != null) {
                        for (Long memberId : getMemberParents(Long.valueOf(focusMember), dimensionNumber, dimViewId, modelCacheHelper)) {
                            expendNodeIds.add(String.valueOf(memberId));
                        }
                    } else {
                        // Without a focus only the root member node is expanded.
                        expendNodeIds.add(rootMemberNode.getId());
                    }
                }
            }
        }
        // The complete node structure is sent in one addNode call after it is built.
        treeView.addNode(root);
        if (notEmpty(expendNodeIds)) {
            expendNodeIds.forEach(treeView::expand);
        }
        if (focusMember != null) {
            TreeNode targetNode = new TreeNode();
            targetNode.setId(focusMember);
            treeView.focusNode(targetNode);
        }
    }

    /**
     * Depth-first recursion that adds the member, then its seq-sorted children; unlike the top
     * level, deeper levels get no dataset filter.
     */
    private void buildTree(Member member, TreeNode parentNode) {
        TreeNode treeNode = buildNode(member);
        parentNode.addChild(treeNode);
        List<Member> children = member.getChildrenNotWithCosmic();
        if (children != null) {
            children.sort(Comparator.comparingInt(BaseCache::getSeq));
            for (Member child : children) {
                buildTree(child, treeNode);
            }
        }
    }

    /**
     * The node id is the member id as a string, the same form search, focus and getAllParentIds
     * use, and the text is "number name".
     */
    private TreeNode buildNode(Member member) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(member.getId().toString());
        treeNode.setText(member.getNumber() + " " + member.getName());
        return treeNode;
    }

    /**
     * 按成员获取有哪些规则
     */
    private void initEntry(String focusNodeId) {
        // Runs under a LimiterLock; the finally block releases it on every path, including the
        // early returns.
        LimiterLock limiter = null;
        try {
            limiter = LimiterLock.acquire("LIMIT_REPORT_QUERY_EPM_EB", LimiterBizEnum.PERMISSION_QUERY);
            // 清空表格
            this.getModel().deleteEntryData(entryEntityKey);

            TreeView treeView = getTreeView();
            // A tree click passes null, so the focus comes from the tree state; no focus at all
            // means nothing to show.
            if (isEmpty(focusNodeId)) {
                focusNodeId = treeView.getTreeState().getFocusNodeId();
            }
            if (isEmpty(focusNodeId)) {
                return;
            }
            // 焦点成员及视图
            Long focusMemberId = IDUtils.toLong(focusNodeId);
            Long dimViewId = getDimViewId();
            Long dimensionId = getDimensionId();

            IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
            if (iModelCacheHelper == null || isEmpty(dimensionId)) {
                return;
            }
            Long modelId = iModelCacheHelper.getModelobj().getId();

            Dimension dimension = iModelCacheHelper.getDimension(dimensionId);
            String dimNumber = dimension.getNumber();

            // A required view that is not chosen yields an empty grid, matching the empty tree.
            if (needDimView() && isEmpty(dimViewId)) {
                return;
            }
            Long bizModelId = getBizModelId();
            // 查询授权成员的所有父节点及其对应视图
            Map<Long, List<Long>> allParentIds = getAllParentAndView(focusMemberId, dimNumber, dimViewId, iModelCacheHelper);
            if (allParentIds.isEmpty()) {
                return;
            }
            Set<Long> parentMemberIds = new HashSet<>(16);
            // The union of every chain is the set of members whose permission records can reach
            // the focus.
            allParentIds.values().forEach(parentMemberIds::addAll);
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            // Maps each of those members to the ids of custom property values set on it; those
            // value ids join the search set so permissions granted on property values are fetched
            // too.
            Map<Long, Set<Long>> memberPropValMap = CustomPropertyUtils.queryPropertyValue(parentMemberIds);
            Set<Long> toSearchMemberIds = new HashSet<>(parentMemberIds);
            memberPropValMap.values().forEach(toSearchMemberIds::addAll);
            // 查询相关成员的权限记录
            List<DimMembPermRecord> permRecordByMemberIds = MembPermRecordUtil.getPermRecordByMemberIds(iModelCacheHelper, bizModelId, toSearchMemberIds);

            parsePermRecord(permRecordByMemberIds, allParentIds, getIModelCacheHelper(), memberPropCache, bizModelId, dimension, focusMemberId, memberPropValMap);
        } finally {
            LimiterLock.release(limiter);
        }
    }

    private void parsePermRecord(List<DimMembPermRecord> permRecordByMemberIds, Map<Long, List<Long>> allParentIds,
                                 IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache,
                                 Long bizModelId, Dimension dimension, Long focusMemberId, Map<Long, Set<Long>> memberPropValMap) {
        // The full data group supplies the grid's checkbox columns; the second copy drops
        // DATAPERMEXTENDS because matching reads it as a "covers descendants" flag, not as a
        // permission to report.
        List<DimMembPermType> permTypeList = DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
        List<DimMembPermType> permTypeNoExtendsList = DimMembPermType.getPermTypeListByGroup(PermGroupEnum.DATA);
        permTypeNoExtendsList.remove(DimMembPermType.DATAPERMEXTENDS);
        // 本维度下，所有命中的权限数据【分组：<维度简写：<用户，详情>>】
        Map<String, Map<Long, DimMembPermRecord>> permRecordGroup = new HashMap<>(16);
        Set<Long> userIds = new HashSet<>(16);
        // Records are grouped by dimension short-number string, then by user id; getNewRecord
        // merges several records of one user into one.
        permRecordByMemberIds.forEach(record -> {
            userIds.add(record.getUid());
            permRecordGroup.computeIfAbsent(record.getDimNumsStr(), key -> new HashMap<>(16))
                    .compute(record.getUid(), (key, oldRecord) -> MembPermRecordUtil.getNewRecord(record, oldRecord));
        });
        // 查询用户信息
        Map<Long, UserInfo> userInfoMap = new HashMap<>(16);
        Map<Long, UserInfo> userGroupInfoMap = new HashMap<>(16);
        Map<Long, Set<Long>> userGroupRefUser = new HashMap<>(16);
        selUserInfo(userInfoMap, userGroupInfoMap, userGroupRefUser, userIds);
        // 解析权限详情
        Long modelId = modelCacheHelper.getModelobj().getId();
        Map<String, PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId).stream()
                .collect(Collectors.toMap(PermDimGroup::getDimShortNumStr, group -> group));
        // Property value ids on the focus member itself; null when it has none, which
        // parseSingleDimPermRecord checks for.
        Set<Long> refPropValIds = memberPropValMap.get(focusMemberId);
        // 表格现存的行
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryEntityKey);
        permRecordGroup.forEach((dimShortStr, userPermRecord) -> {
            // May be null; addPermInfo2Entry then labels the rows with the first dimension instead
            // of a group name.
            PermDimGroup dimGroup = permControlDimGroup.get(dimShortStr);
            Map<Long, List<Object>> allMatchPermRecords = new HashMap<>(16);
            List<String> dimNums = DimMembPermUtil.getDimNumsByShortStr(dimShortStr, modelCacheHelper);
            List<Dimension> dimensionList = new ArrayList<>(dimNums.size());
            dimNums.forEach(dimNum -> {
                dimensionList.add(modelCacheHelper.getDimension(dimNum));
            });
            // One dimension is resolved along member ancestors; several dimensions go through row
            // comparison over member combinations.
            if (dimNums.size() == 1) { // 单维度，不需要视图差异
                parseSingleDimPermRecord(allMatchPermRecords, permTypeNoExtendsList, userPermRecord, allParentIds, focusMemberId, refPropValIds);
            } else { // 多维度， 命中成员存在视图名称，上卷下钻需要视图
                parseMultiDimPermRecord(dimGroup, allMatchPermRecords, permTypeNoExtendsList, userPermRecord,
                        modelCacheHelper, memberPropCache, bizModelId, focusMemberId, dimension.getDimNum());
            }
            // 填入表格
            if (allMatchPermRecords.size() > 0) {
                // A user-group id yields one set of rows for each member user it resolves to; a
                // group with no resolved users, or an id with no user info, yields no rows.
                allMatchPermRecords.forEach((userId, matchPermInfo) -> {
                    // 行信息
                    UserInfo userInfo = userGroupInfoMap.get(userId);
                    if (userInfo != null) {
                        Set<Long> refUserIds = userGroupRefUser.get(userId);
                        if (refUserIds != null) {
                            for (Long uId : refUserIds) {
                                UserInfo uInfo = userInfoMap.get(uId);
                                if (uInfo != null) {
                                    addPermInfo2Entry(permTypeList, dimGroup, entryRows, userInfo, uInfo, matchPermInfo, dimensionList, memberPropCache);
                                }
                            }
                        }
                    } else {
                        userInfo = userInfoMap.get(userId);
                        if (userInfo != null) {
                            addPermInfo2Entry(permTypeList, dimGroup, entryRows, null, userInfo, matchPermInfo, dimensionList, memberPropCache);
                        }
                    }
                });
            }
        });
        // Rows were added to the live collection above; the cache and view are refreshed only when
        // something was added.
        if (entryRows.size() > 0) {
            this.getModel().updateEntryCache(entryRows);
            this.getView().updateView(entryEntityKey);
        }
    }

    private void addPermInfo2Entry(List<DimMembPermType> permTypeList, PermDimGroup dimPermGroup, DynamicObjectCollection entryRows, UserInfo userGroupInfo,
                                   UserInfo userInfo, List<Object> permInfo, List<Dimension> dimensionList, MemberPropCache memberPropCache) {
        // One builder is reused for all rows of this call and reset after each row's member text
        // is written.
        StringBuilder sb = new StringBuilder();
        String source = userGroupInfo == null ?
                ResManager.loadKDString("用户", "DataPermByMemberPlugin_0", "epm-eb-formplugin", new Object[0]) :
                userGroupInfo.getName();

        // The source id is the group id for group-derived rows and the user id otherwise;
        // openPermSettingForm opens the settings of that source.
        Long sourceId = userGroupInfo == null ? userInfo.getId() : userGroupInfo.getId();

        String permWay;
        if (dimPermGroup == null) {
            permWay = ResManager.loadResFormat("维度:%1", "DataPermByMemberPlugin_1", "epm-eb-formplugin", new Object[]{dimensionList.get(0).getName()});
        } else {
            permWay = ResManager.loadResFormat("维度组合:%1", "DataPermByMemberPlugin_2", "epm-eb-formplugin", new Object[]{dimPermGroup.getName()});
        }
        // Either the dimension number or the group's short string; openPermSettingForm expands
        // strings that start with "!".
        String permWayNum = dimPermGroup == null ? dimensionList.get(0).getDimNum() : dimPermGroup.getDimShortNumStr();
        permInfo.forEach(permRowRecord -> {
            DynamicObject newRow = entryRows.addNew();
            newRow.set("source", source);
            newRow.set("sourceid", sourceId);
            newRow.set("permway", permWay);
            newRow.set("permwaynum", permWayNum);
            newRow.set("user", userInfo.getName());
            byte permVal;
            // RowRecord entries come from the multi-dimension path and DimMembPermDetailRecord
            // arrays from the single-dimension path; in both, position i picks
            // dimensionList.get(i), so records must follow the group's dimension order.
            if (permRowRecord instanceof RowRecord) {
                RowRecord permRow = (RowRecord) permRowRecord;
                permVal = permRow.getPermVal();
                List<MemberRecord> memberRecords = permRow.getMemberRecords();
                for (int i = 0; i < memberRecords.size(); i++) {
                    MemberRecord memberRecord = memberRecords.get(i);
                    sb.append(selMemberName(memberRecord.isMember(),
                            memberRecord.getId(),
                            memberRecord.getViewId(),
                            dimensionList, i, memberPropCache)).append(',');
                }
            } else {
                DimMembPermDetailRecord[] permRow = (DimMembPermDetailRecord[]) permRowRecord;
                for (int i = 0; i < permRow.length; i++) {
                    sb.append(selMemberName(permRow[i].isMember(),
                            permRow[i].getMemberId(),
                            permRow[i].getViewId(),
                            dimensionList, i, memberPropCache)).append(',');
                }
                // The permission value of an array row is taken from its first element only.
                permVal = permRow[0].getPermVal();
            }
            // Drops the trailing comma, so members named A and B give "A,B".
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            newRow.set("member", sb.toString());
            sb.setLength(0);
            // Each checkbox, DATAPERMEXTENDS included, is set from its bit in the row's permission
            // value.
            for (DimMembPermType permType : permTypeList) {
                newRow.set(permType.getBoxKey(), permType.hasPerm(permVal));
            }
        });
    }

    /**
     * A non-member record names a custom property value and is looked up in the property cache; a
     * member record is looked up in its view; any miss falls back to the id as text.
     */
    private String selMemberName(boolean isMember, Long memberId, Long viewId, List<Dimension> dimensionList, int dimIndex, MemberPropCache memberPropCache) {
        String name = null;
        Dimension dimension = dimensionList.get(dimIndex);
        if (!isMember) {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), memberId);
            if (propertyValue != null) {
                name = propertyValue.getName();
            }
        } else {
            Member member = dimension.getMember(viewId, memberId);
            if (member != null) {
                name = member.getName();
            }
        }
        if (name == null) {
            name = memberId.toString();
        }
        return name;
    }

    private void selUserInfo(Map<Long, UserInfo> userInfoMap, Map<Long, UserInfo> userGroupInfoMap,
                             Map<Long, Set<Long>> userGroupRefUser, Set<Long> userIds) {
        // Ids are split into user groups and plain users by isUserGroup, since records can be
        // granted to either.
        List<UserInfo> allUserInfo = UserUtils.getUserInfo(userIds, false);
        allUserInfo.forEach(uInfo -> {
            if (uInfo.isUserGroup()) {
                userGroupInfoMap.put(uInfo.getId(), uInfo);
            } else {
                userInfoMap.put(uInfo.getId(), uInfo);
            }
        });
        if (userGroupInfoMap.size() > 0) {
            // Each group is expanded to its member user ids, kept in userGroupRefUser for
            // parsePermRecord.
            Map<Long, Set<Long>> allUserGroupMap = UserUtils.queryAllUserGroupMap(userGroupInfoMap.keySet());
            Set<Long> toSearchUserIds = new HashSet<>(16);
            allUserGroupMap.forEach((groupId, refUserIds) -> {
                userGroupRefUser.put(groupId, refUserIds);
                toSearchUserIds.addAll(refUserIds);
            });
            // Only users not already loaded are fetched in the second query.
            toSearchUserIds.removeAll(userInfoMap.keySet());
            if (toSearchUserIds.size() > 0) {
                UserUtils.getUserInfo(toSearchUserIds, true).forEach(userInfo ->
                        userInfoMap.put(userInfo.getId(), userInfo));
            }
        }
    }

    /**
     * 处理多维度、上卷下钻的权限设置
     *
     * @param dimGroup          维度组合
     * @param allMatchPermRecords 命中的权限设置已汇总
     * @param permTypeList      权限类型
     * @param userPermRecord    同组合维度权限记录
     * @param modelCacheHelper  缓存
     * @param memberPropCache   属性缓存
     * @param bizModelId        业务模型id
     * @param focusMemberId     聚焦成员
     * @param targetDimNum      目标维度
     */
    private void parseMultiDimPermRecord(PermDimGroup dimGroup,
                                         Map<Long, List<Object>> allMatchPermRecords,
                                         List<DimMembPermType> permTypeList,
                                         Map<Long, DimMembPermRecord> userPermRecord,
                                         IModelCacheHelper modelCacheHelper,
                                         MemberPropCache memberPropCache,
                                         Long bizModelId, Long focusMemberId,
                                         String targetDimNum) {
        // Builds the member trees of the group's dimensions for the business model; memberFilter
        // pins the target dimension to the focus member when combinations are expanded.
        List<MemberTree> dimTrees = DimMembPermUtil.getDimViews(dimGroup.getDimNums(), modelCacheHelper, bizModelId);
        Map<String, Set<Long>> memberFilter = new HashMap<>(1);
        memberFilter.put(targetDimNum, Sets.newHashSet(focusMemberId));
        // 当前成员
        Map<String, PermMemberItem> focusMemberMap = new HashMap<>(1);
        // The focus is looked up only in the target dimension's tree; if it is not there, no user
        // gets a match.
        for (MemberTree tree : dimTrees) {
            if (!tree.getDimNum().equals(targetDimNum)) {
                continue;
            }
            Member member = tree.getMember(focusMemberId);
            if (member != null) {
                focusMemberMap.put(targetDimNum, new PermMemberItem(true, member));
                break;
            }
        }
        if (focusMemberMap.isEmpty()) {
            return;
        }

        userPermRecord.forEach((userId, mainPermRecord) -> {
            // Converts the user's detail records for this group into row records across all
            // dimensions of the group.
            List<RowRecord> rowRecords = MembPermRecordUtil.switchPermRecord(mainPermRecord.getAllDetailRecords().values(), dimTrees, true, memberPropCache, true);
            // 待检测的权限：包含聚焦成员的权限
            List<DimMembPermType> toCheckPermTypes = new ArrayList<>(16);
            // 权限类型 -- 已命中
            Set<DimMembPermType> ignoreTypes = new HashSet<>(16);
            // 命中的行集合
            List<Object> matchRows = new LinkedList<>();
            // 移除所有与聚焦成员无任何匹配的行
            rowRecords.removeIf(row -> {
                ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(row, dimTrees, focusMemberMap, memberPropCache, true);
                return !containResult.matchAny();
            });
            // Rows are scanned from last to first: a type settled by a later row goes into
            // ignoreTypes and is never reported for an earlier row, so later rows take precedence.
            for (int i = rowRecords.size() -1; i > -1; i--) {
                // Collects the bits of this row's types that no later row has settled yet; a row
                // with none is skipped.
                byte permVal = 0;
                RowRecord rowRecord = rowRecords.get(i);
                for (DimMembPermType permType : permTypeList) {
                    if (permType.hasPerm(rowRecord.getPermVal()) && !ignoreTypes.contains(permType)) {
                        toCheckPermTypes.add(permType);
                        permVal = permType.setPermValue(permVal, true);
                    }
                }
                if (toCheckPermTypes.isEmpty()) {
                    continue;
                }
                // 分配了上下级数据权限
                boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(rowRecord.getPermVal());
                // 分配了取非数据权限
                boolean containNotDataPerm = DimMembPermType.GIVE.hasPerm(rowRecord.getPermVal());
                Count descartesCount = new Count(1);
                List<List<PermMemberItem>> allMember = new ArrayList<>(16);
                // Count serves as a mutable holder the lambda can read; i + 1 is the index of the
                // first later row to compare against.
                Count jCount = new Count(i + 1);
                byte rowPermVal = permVal;
                // 存在后续行时需逐个成员组合比较，否则直接按本行权限命中
                if (jCount.getCount() < rowRecords.size()) {
                    // Expands the row's members into per-dimension lists in allMember and their
                    // product size in descartesCount; a false result skips the row without
                    // settling any type.
                    if (DimMembPermUtil.selAllDimMember(rowRecord.getMemberRecords(), dimTrees,
                            containsChild, containNotDataPerm,
                            memberPropCache, descartesCount, allMember, null, memberFilter)) {
                        Count matchPerm = new Count(0);
                        // The callback runs once per member combination; returning false stops the
                        // walk early.
                        DimMembPermUtil.parseMemberDKRJ(descartesCount.getCount(), dimTrees, allMember, memberContext -> {
                            Map<String, PermMemberItem> groupMembers = memberContext.getGroupMembers();
                            byte pVal = rowPermVal;
                            // Only the first later row that covers this combination counts: it
                            // clears the data-permission bits of the checked types, while non-data
                            // types such as GIVE keep their bit.
                            for (int j = jCount.getCount(); j < rowRecords.size(); j++) {
                                RowRecord compRow = rowRecords.get(j);
                                ContainResult containResult = DimMembPermUtil.checkRowAndGroupContains(compRow, dimTrees, groupMembers, memberPropCache, true);
                                if (!containResult.isMatchMembPerm()) {
                                    continue;
                                }
                                for (DimMembPermType permType : toCheckPermTypes) {
                                    if (permType.isDataPerm()) {
                                        pVal = permType.setPermValue(pVal, false);
                                    }
                                }
                                break;
                            }
                            // matchPerm holds the OR of surviving bits over all combinations so
                            // far.
                            byte matchPermVal = (byte) matchPerm.getCount();
                            if (pVal > 0) {
                                for (DimMembPermType permType : toCheckPermTypes) {
                                    if (permType.hasPerm(pVal)) {
                                        matchPermVal = permType.setPermValue(matchPermVal, true);
                                    }
                                }
                            }
                            matchPerm.setCount(matchPermVal);
                            // Example: the row grants two types; combination 1 is covered by a
                            // later row, so pVal drops to 0 and adds nothing; combination 2 is not
                            // covered, both bits survive, the total equals rowPermVal and the walk
                            // stops.
                            if (matchPermVal == rowPermVal) {
                                return false; // 返回false 终止遍历
                            }
                            return true;
                        });
                        byte matchPermVal = (byte) matchPerm.getCount();
                        // The row is reported if any type survived for some combination, and those
                        // types are settled for all earlier rows.
                        if (matchPermVal > 0) {
                            matchRows.add(rowRecord);
                            for (DimMembPermType permType : toCheckPermTypes) {
                                if (permType.hasPerm(matchPermVal)) {
                                    ignoreTypes.add(permType);
                                }
                            }
                        }
                        // Once every type is settled, earlier rows cannot change the result.
                        if (ignoreTypes.size() == permTypeList.size()) {
                            break;
                        }
                    }
                } else {
                    if (permVal > 0) {
                        matchRows.add(rowRecord);
                        for (DimMembPermType permType : toCheckPermTypes) {
                            if (permType.hasPerm(permVal)) {
                                ignoreTypes.add(permType);
                            }
                        }
                    }
                    if (ignoreTypes.size() == permTypeList.size()) {
                        break;
                    }
                }
                // Reset here because the next row rebuilds the list from its own bits.
                toCheckPermTypes.clear();
            }
            if (matchRows.size() > 0) {
                allMatchPermRecords.put(userId, matchRows);
            }
        });
    }

    /**
     * 解析单维度权限记录
     *
     * @param allMatchPermRecords 汇总，所有用户权限信息，按成员id汇总参与的成员权限信息
     * @param permTypeList     权限类型
     * @param userPermRecord   单用户维度权限（多个成员掺杂）
     * @param allParentIds     所有父节点id（包含自己）
     * @param focusMemberId    聚焦成员id
     * @param refPropValIds    关联属性值
     */
    private void parseSingleDimPermRecord(Map<Long, List<Object>> allMatchPermRecords,
                                          List<DimMembPermType> permTypeList,
                                          Map<Long, DimMembPermRecord> userPermRecord,
                                          Map<Long, List<Long>> allParentIds,
                                          Long focusMemberId, Set<Long> refPropValIds) {
        userPermRecord.forEach((userId, mainPermRecord) -> {
            Map<Integer, DimMembPermDetailRecord[]> allDetailRecords = mainPermRecord.getAllDetailRecords();
            Map<Long, DimMembPermDetailRecord[]> permRecordMap = new HashMap<>(allDetailRecords.size());
            List<DimMembPermDetailRecord[]> propValRefRecords = new ArrayList<>(16);
            // Detail arrays are keyed by the member id of their first element, and property-value
            // rows are also listed separately; a repeated id keeps the last array.
            allDetailRecords.values().forEach(record -> {
                DimMembPermDetailRecord memberRecord = record[0];
                if (!memberRecord.isMember()) {
                    propValRefRecords.add(record);
                }
                permRecordMap.put(memberRecord.getMemberId(), record);
            });
            // Sorted by seq ascending and scanned from the end, so the highest-seq property row is
            // seen first.
            propValRefRecords.sort(Comparator.comparingInt(row -> row[0].getSeq()));
            Set<Long> matchMemberIds = new HashSet<>(permTypeList.size());
            Set<DimMembPermType> toCheckPermType = new HashSet<>(permTypeList);

            // 先判断成员属性维度的权限
            if (!propValRefRecords.isEmpty()) {
                boolean checkedDataPerm = false;
                int end = propValRefRecords.size() - 1;
                for (int index = end; index > -1; index--) {
                    DimMembPermDetailRecord[] rowRecord = propValRefRecords.get(index);
                    byte permVal = rowRecord[0].getPermVal();
                    // GIVE is matched from the first property row carrying it, whether or not the
                    // focus member holds that property value.
                    if (DimMembPermType.GIVE.hasPerm(permVal)) {
                        if (toCheckPermType.remove(DimMembPermType.GIVE)) {
                            matchMemberIds.add(rowRecord[0].getMemberId());
                        }
                    }
                    // The first property row whose value is set on the focus member settles every
                    // data-permission type: matched if the row grants it, removed from checking
                    // either way, so it overrides any member record.
                    if (!checkedDataPerm && refPropValIds != null) {
                        if (refPropValIds.contains(rowRecord[0].getMemberId())) {
                            checkedDataPerm = true;
                            // 关联的成员属性出现后，属性权限优先于成员权限
                            for (DimMembPermType permType : permTypeList) {
                                if (permType.isDataPerm()) {
                                    if (permType.hasPerm(permVal)) {
                                        matchMemberIds.add(rowRecord[0].getMemberId());
                                    }
                                    toCheckPermType.remove(permType);
                                }
                            }
                        }
                    }
                }
            }

            // Types not settled by property rows are looked up along the ancestor chains, view by
            // view, each chain running from the focus up to the root.
            if (!toCheckPermType.isEmpty()) {
                Set<DimMembPermType> breakPermTypes = new HashSet<>(16);
                Set<DimMembPermType> _toCheckPermType = new HashSet<>(16);
                // 从子节点向上逐个视图寻找权限
                for (Map.Entry<Long, List<Long>> parentIdViewMap : allParentIds.entrySet()) {
                    memberLoop:
                    for (Long memberId : parentIdViewMap.getValue()) {
                        DimMembPermDetailRecord[] detailRecord = permRecordMap.get(memberId);
                        if (detailRecord != null) {
                            byte permVal = detailRecord[0].getPermVal();
                            for (DimMembPermType permType : toCheckPermType) {
                                // Types already concluded in this view are skipped for the
                                // remaining ancestors.
                                if (breakPermTypes.contains(permType) || _toCheckPermType.contains(permType)) {
                                    continue;
                                }
                                boolean hasPerm = permType.hasPerm(permVal);
                                boolean isGivePerm = permType == DimMembPermType.GIVE;
                                boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(permVal);
                                boolean isFocusMember = memberId.equals(focusMemberId);
                                // 1 拥有该权限，且为授权类权限、或为聚焦成员本身、或包含下级 => 命中
                                if (hasPerm && (isGivePerm || isFocusMember || containsChild)) {
                                    breakPermTypes.add(permType);
                                    matchMemberIds.add(memberId);
                                } else if (!hasPerm && !isGivePerm && (isFocusMember || containsChild)){
                                    // 2 数据权限在本节点明确未授予 => 本视图内该类型不再向上查找
                                    _toCheckPermType.add(permType);
                                }
                                // 所有待查权限类型在本视图均已有结论，不用继续向上找了
                                if (breakPermTypes.size() + _toCheckPermType.size() == toCheckPermType.size()) {
                                    break memberLoop;
                                }
                            }
                        }
                    }
                    // 本视图已命中的权限类型不再检查，其余类型继续在下一个视图中查找
                    toCheckPermType.removeAll(breakPermTypes);
                    if (toCheckPermType.isEmpty()) {
                        break;
                    }
                    breakPermTypes.clear();
                    _toCheckPermType.clear();
                }
            }
            // Matched property-value ids resolve too, because property rows were also put into
            // permRecordMap.
            if (!matchMemberIds.isEmpty()) {
                List<Object> permRecordRows = new ArrayList<>(matchMemberIds.size());
                matchMemberIds.forEach(mId -> {
                    permRecordRows.add(permRecordMap.get(mId));
                });
                allMatchPermRecords.put(userId, permRecordRows);
            }
        });
    }




    /**
     * Finds the views related to the given view; with none, view id 0 alone is used, so one chain
     * is still built.
     */
    private Map<Long, List<Long>> getAllParentAndView(Long memberId, String dimensionNum, Long viewId, IModelCacheHelper modelCacheHelper) {
        Set<Long> refViewIds = DimensionViewServiceHelper.getViewsByViewId(viewId);
        if (CollectionUtils.isEmpty(refViewIds)) {
            refViewIds.add(0L);
        }
        Map<Long, List<Long>> result = new HashMap<>(16);
        for (Long refViewId : refViewIds) {
            List<Long> parentIds = getMemberParents(memberId, dimensionNum, refViewId, modelCacheHelper);
            // Views that do not contain the member are left out of the result.
            if (parentIds != null) {
                result.put(refViewId, parentIds);
            }
        }
        return result;
    }


    /**
     * 查询某个成员的父节点（包含自己）
     */
    public List<Long> getMemberParents(Long memberId, String dimensionNum, Long viewId, IModelCacheHelper modelCacheHelper) {
        // Returns null when the member is not in the view; otherwise the list starts with the
        // member and follows parent ids until a lookup fails, so C under B under root A gives [C,
        // B, A].
        Member member = modelCacheHelper.getMember(dimensionNum, viewId, memberId);
        if (member == null) {
            return null;
        }
        List<Long> parentIds = new ArrayList<>(16);
        while (member != null) {
            parentIds.add(member.getId());
            member = modelCacheHelper.getMember(dimensionNum, viewId, member.getParentId());
        }
        return parentIds;
    }

    /**
     * 点击树节点
     *
     * @param evt 树节点事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only the grid is rebuilt; initEntry reads the clicked node from the tree's focus state.
        initEntry(null);
    }

    private TreeView getTreeView() {
        return this.getControl(treeViewKey);
    }

    /**
     * 点击表格中的跳转
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("permway".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            openPermSettingForm(rowIndex);
        }
    }

    /**
     * Opens the member data-permission settings for the row's source user or group and dimension
     * combination, passing model and business model along.
     */
    private void openPermSettingForm(int rowIndex) {
        DynamicObject row = this.getModel().getEntryRowEntity(entryEntityKey, rowIndex);
        String sourceUserId = row.getString("sourceid");
        String dimShortNumStr = row.getString("permwaynum");
        // Short strings that start with "!" are expanded into comma-joined dimension numbers; any
        // other value is passed on unchanged.
        if (dimShortNumStr.startsWith("!")) {
            List<String> dimNumsByShortStr = DimMembPermUtil.getDimNumsByShortStr(dimShortNumStr, getIModelCacheHelper());
            dimShortNumStr = String.join(",", dimNumsByShortStr);
        }
        Long modelId = getModelId();
        Long bizModelId = getBizModelId();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimmembdataperm");
        // The form is set to open as a new tab of the main page before its parameters are added.
        XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());
        formShowParameter.setCustomParam("modelId", String.valueOf(modelId));
        formShowParameter.setCustomParam("bizModelId",String.valueOf(bizModelId));
        formShowParameter.setCustomParam("userId",sourceUserId);
        formShowParameter.setCustomParam("dimNumStr",dimShortNumStr);
        getView().showForm(formShowParameter);
    }
}
