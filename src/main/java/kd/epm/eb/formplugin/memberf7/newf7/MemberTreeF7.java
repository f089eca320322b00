/*
 * Runs a member-selection dialog whose left tree shows dimension members and period variables,
 * with a view selector, a show-disabled checkbox, a show-type combo and up/down text search. A
 * MemberF7Parameter is loaded lazily into a field and reloaded when the page cache reports another
 * version. Most handlers change that parameter, write it back to the page cache and rebuild the
 * tree through MemberTreeBuilder. Search takes the last found or clicked member from the page
 * cache as its position and queries one matching row at a time. It then step-loads the found
 * node's ancestors so that the node can be shown. State carried between requests lives under
 * page-cache keys such as "openIds", "CACHE_TREE_SELECTED" and the search position.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.business.tree.VarTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.IMyTreeViewListener;
import kd.epm.eb.common.f7.TreeViewListenerHelper;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractTreeF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;

import org.jetbrains.annotations.NotNull;

/**
 * 成员树形F7
 */
public class MemberTreeF7 extends AbstractTreeF7 implements IMemberF7Parameter, ITreeCache, IF7Base
        , ISelectedF7Cache, IMyTreeViewListener {

    //cache
    private MemberF7Parameter f7Parameter = null;

    /**
     * Returns the field copy unless the version string in the page cache differs from the copy's
     * version; in that case it reloads from view and page cache, so a parameter rewritten by
     * another request replaces the stale one. When limited loading is supported, a null loadLimit
     * defaults to true and an explicit false is kept; when it is not supported, loadLimit is
     * forced to false on every call.
     */
    protected MemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                f7Parameter = null;
            }

        }

        if (f7Parameter == null) {
            f7Parameter = loadF7Parameter(getView(), getPageCache());
        }
        if (TreeViewListenerHelper.isSupportLimit()) {
            if (f7Parameter.getLoadLimit() == null) {
                f7Parameter.setLoadLimit(true);
            }
        } else {
            f7Parameter.setLoadLimit(false);
        }
        return f7Parameter;
    }

    /**
     * Kept for the lifetime of this plugin instance; getModelCache returns the first helper it
     * built, whatever modelId is passed, unless reBuilder is true.
     */
    private IModelCacheHelper modelCacheHelper = null;

    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    /**
     * Registers this plugin as a query listener on "lefttree" only in step-load mode, and as a
     * tree-view listener whenever both the parameter and the tree exist.
     */
    @Override
    public void initialize() {
        super.initialize();
        MemberF7Parameter _f7Param = getF7Parameter();
        TreeView treeView = this.getControl("lefttree");
        if (_f7Param != null && _f7Param.stepLoad() && treeView != null) {
            MemberTreeBuilder.registerQueryListener(treeView, this);
        }

        if (_f7Param != null && treeView != null) {
            TreeViewListenerHelper.addListener(treeView, this);
        }
    }


    /**
     * Ids of expanded tree nodes, loaded lazily from the "openIds" page-cache entry.
     */
    private Set<String> openIds = null;

    /**
     * Deserializes the Base64 set once per instance; a missing entry or a null result gives an
     * empty set. Changes to the returned set are not persisted until changeFoldingStatus writes it
     * back.
     */
    public Set<String> getOpenIds() {
        if (openIds == null) {
            String idsStr = this.getPageCache().get("openIds");

            if (StringUtils.isNotEmpty(idsStr)) {
                openIds = (Set<String>) SerializationUtils.deSerializeFromBase64(idsStr);
            }
            if (openIds == null) {
                openIds = new HashSet<>(1);
            }
        }
        return openIds;
    }

    /**
     * Removes only the page-cache entry; a set already loaded into the field stays in use for the
     * rest of this instance.
     */
    public void resetOpenIds() {
        this.getPageCache().remove("openIds");
    }

    /**
     * Adds the opened ids first and removes the closed ones second, so an id present in both lists
     * ends up closed. For example, cached {1,2} with open [3] and close [1] gives {2,3}. An empty
     * result deletes the key instead of storing an empty set.
     */
    public void changeFoldingStatus(List<String> openIds, List<String> closeIds) {
        Set<String> ids = this.getOpenIds();
        if (openIds != null) ids.addAll(openIds);
        if (closeIds != null) ids.removeAll(closeIds);

        if (ids.isEmpty()) {
            this.getPageCache().remove("openIds");
        } else {
            this.getPageCache().put("openIds", SerializationUtils.serializeToBase64(ids));
        }
    }


    /**
     * Copies the showDisable flag into the checkbox only when the form actually contains that
     * control.
     */
    @Override
    protected void init_base() {
        MemberF7Parameter _f7Param = getF7Parameter();

        Control checkBox = this.getControl("cbshowdisable");
        if (checkBox != null) {
            this.getModel().setValue("cbshowdisable", _f7Param.isShowDisable());
        }
    }

    /**
     * Preselects the view field only when the parameter carries a non-null view id.
     */
    @Override
    protected void init_view() {
        MemberF7Parameter _f7Param = getF7Parameter();

        if (IDUtils.isNotNull(_f7Param.getViewId())) {
            this.getModel().setValue("view", _f7Param.getViewId());
        }
    }

    /**
     * Falls back to the cached parameter when none is passed. The variable flag is put into the
     * page cache before buildTree, which receives that same cache.
     */
    @Override
    protected void init_leftTree(MemberF7Parameter f7Param) {
        if (f7Param == null) {
            f7Param = getF7Parameter();
        }
        IPageCache pageCache = this.getPageCache();
        //成员树需要加载变量
        pageCache.put("member_need_var", "true");
        MemberTreeBuilder.get(f7Param).buildTree(this.getControl("lefttree"), pageCache);
    }

    /**
     * Sets visibility and enablement from the parameter. The view selector is shown only when the
     * dimension is not listed in View.NoViewDimNums and the model object reports false for
     * isModelByEB.
     */
    @Override
    protected void initUI() {
        MemberF7Parameter _f7Param = getF7Parameter();

        String dimensionNumber = _f7Param.getDimensionNumber();
        IModelCacheHelper modelCache = getModelCache(_f7Param.getModelId());
        Dimension dimension = modelCache.getDimension(dimensionNumber);

        this.getView().setEnable(_f7Param.isEnableView(), F7Constant.F7_VIEW_SHOW);

        boolean isShowView = !View.NoViewDimNums.contains(dimensionNumber)
                && !modelCache.getModelobj().isModelByEB();
        this.getView().setVisible(isShowView, F7Constant.F7_VIEW_SHOW);

        //维度支持停用
        boolean isShowDisableVisible = _f7Param.isShowDisableVisible()
                && (Dimension.hasDisable(dimensionNumber)
                || (dimension != null && !dimension.isPreset()));
        this.getView().setEnable(isShowDisableVisible, "cbshowdisable");
        this.getView().setVisible(isShowDisableVisible, "cbshowdisable");

        this.getView().setVisible(_f7Param.isForDisable(), "btn_disable");
        this.getView().setEnable(_f7Param.isForDisable(), "btn_disable");
        this.getView().setVisible(_f7Param.isForEnable(), "btn_enable");
        this.getView().setEnable(_f7Param.isForEnable(), "btn_enable");
        // In disable or enable mode the matching action button replaces the confirm button, so
        // "btn_sure" is hidden and disabled.
        if (_f7Param.isForDisable() || _f7Param.isForEnable()) {
            this.getView().setVisible(false, "btn_sure");
            this.getView().setEnable(false, "btn_sure");
        }

        // Controls listed by the container parameter are hidden last, so they stay hidden even if
        // an earlier step made them visible.
        if (_f7Param.getInContainerF7Param() != null) {
            if (CollectionUtils.isNotEmpty(_f7Param.getInContainerF7Param().getHideCtlKeys())) {
                for (String ctlKey : _f7Param.getInContainerF7Param().getHideCtlKeys()) {
                    this.getView().setVisible(false, ctlKey);
                }
            }
        }
    }

    /**
     * Restricts the view picker to views of the current model and dimension, listed by createdate.
     * When both a view group and explicit view ids are set, both "id in" filters apply, so a view
     * must satisfy both to be listed.
     */
    @Override
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        MemberF7Parameter _f7Param = getF7Parameter();

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        //添加过滤条
        List<QFilter> filters = ((BasedataEdit) evt.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(new QFilter("model", "=", _f7Param.getModelId()));
        filters.add(new QFilter("dimension", "=", _f7Param.getDimensionId()));
        //按视图分组过滤
        if (IDUtils.isNotNull(_f7Param.getViewGroupId())) {
            filters.add(new QFilter("id", "in", ViewGroupServiceHelper.getInstance().getAllViewByGroupId(Collections.singletonList(_f7Param.getViewGroupId()))));
        }
        if (CollectionUtils.isNotEmpty(_f7Param.getViewIds())) {
            filters.add(new QFilter("id", "in", _f7Param.getViewIds()));
        }
        showParameter.setListFilterParameter(new ListFilterParameter(filters, "createdate"));
    }

    /**
     * Only the first change entry is read. Clearing the field is undone by restoring the old
     * value, so once a view is chosen it cannot be emptied.
     */
    @Override
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        if (evt.getChangeSet() == null || evt.getChangeSet().length == 0) {
            return;
        }
        ChangeData changeData = evt.getChangeSet()[0];
        if (changeData.getNewValue() == null && changeData.getOldValue() != null) {
            this.getModel().getDataEntity().set("view", changeData.getOldValue());
            this.getView().updateView("view");
            return;
        }

        MemberF7Parameter _f7Param = getF7Parameter();
        if (evt.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            DynamicObject _view = (DynamicObject) evt.getChangeSet()[0].getNewValue();
            // Nothing is reset when the same view is picked again. A different view replaces the
            // view, drops the selected ids, caches the parameter and tells the parent page before
            // the selection and tree are rebuilt.
            if (IDUtils.isNull(_f7Param.getViewId()) || !_f7Param.getViewId().equals(_view.getLong("id"))) {
                _f7Param.setViewId(_view.getLong("id"));
                _f7Param.setView(_f7Param.queryView(_f7Param.getViewId()));
                _f7Param.setSelectIds((Set<Long>) null);
                cacheF7Parameter(getPageCache(), _f7Param);
                cacheParentView(_f7Param, _f7Param.getViewId());
                this.clearSelected();

                this.init_leftTree(_f7Param);

                // Replays a click on the focused node so that the click handlers run against the
                // rebuilt tree.
                sendTreeNodeClick();
            }
        }
    }

    /**
     * Clears the selected-member cache, the node selection caches and the search position, so the
     * next search starts from the top again. It then clears whichever list matches the mode (views
     * or base members) and empties the right-hand selected list.
     */
    protected void clearSelected() {
        this.cacheSelectMember(this.getPageCache(), null);
        getPageCache().remove("NODE_MEMBER_CACHE_SELECT");
        getPageCache().remove("NODE_MEMBER_CACHE_SELECT_DT");
        getPageCache().remove("TREE_CACHE_SEARCH");

        MemberF7Parameter _f7Param = getF7Parameter();
        if (_f7Param.isView()) {
            BillList viewList = this.getControl("billlistap");
            if (viewList != null) {
                viewList.clearSelection();
            }

        } else {
            BillList baseList = this.getControl("basemembers");
            if (baseList != null) {
                baseList.clearSelection();
            }
        }

        F7SelectedList selectedList = this.getControl("rightselect");
        if (selectedList != null) {
            selectedList.removeAllItems();
        }
    }

    /**
     * Writes the view id into the parent page's cache under the view sign followed by "viewId".
     * For example, sign "a" and view 42 give the key "aviewId". Nothing is written without a sign
     * or a non-null view id.
     */
    protected void cacheParentView(MemberF7Parameter f7Param, Long viewId) {
        if (f7Param == null || IDUtils.isNull(viewId)) {
            return;
        }
        if (StringUtils.isNotEmpty(f7Param.getViewSign())) {
            this.getParentCache().put(f7Param.getViewSign() + "viewId", IDUtils.toString(viewId));
        }
    }

    protected IPageCache getParentCache() {
        return CommonServiceHelper.getParentView(this.getView()).getService(IPageCache.class);
    }

    /**
     * Stores the new checkbox value in the parameter and the page cache, then rebuilds the tree
     * with the currently selected ids. Those ids are parsed from the keys of the selected cache,
     * so each key must be a numeric string or parseLong throws.
     */
    @Override
    protected void propertyChanged_showDisable(PropertyChangedArgs evt) {
        MemberF7Parameter f7Param = getF7Parameter();
        Boolean showDisable = (Boolean) this.getModel().getValue("cbshowdisable");
        f7Param.setShowDisable(showDisable);
        this.cacheF7Parameter(this.getPageCache(), f7Param);

        Map<String, Map<String, String>> selectedIdsFromCache = getSelectedIdsFromCache(getPageCache());
        Set<Long> selectIds = selectedIdsFromCache.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());

        MemberTreeBuilder.get(f7Param).buildTree(this.getControl("lefttree"), this.getPageCache(), selectIds);
        sendTreeNodeClick();
    }

    /**
     * Does nothing without a change entry. The finally block caches the new show type and logs the
     * timing even when showTree throws.
     */
    @Override
    protected void propertyChanged_comboShowType(PropertyChangedArgs evt) {
        ChangeData[] changeData = evt.getChangeSet();
        if (changeData == null || changeData.length == 0) {
            return;
        }

        MemberF7Parameter f7Param = getF7Parameter();
        f7Param.setShowType(ShowTypeEnum.getShowTypeByValue((String) changeData[0].getNewValue()));

        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-showType.");
        try {
            showTree(f7Param);
        } finally {
            this.cacheF7Parameter(this.getPageCache(), f7Param);
            stats.addInfo("end-showType.");
            log.info(stats.toString());
        }
    }

    protected void showTree(@NotNull MemberF7Parameter f7Param) {
        TreeView view = this.getControl("lefttree");
        MemberTreeBuilder.get(f7Param).buildTree(view, this.getPageCache());
    }

    /**
     * Searches upward from the current position; a missing control or an empty key does nothing.
     */
    @Override
    protected void click_TreeSearchUp(EventObject evt) {
        Search search = this.getControl("treesearch");
        if (search == null || StringUtils.isEmpty(search.getSearchKey())) return;
        this.searchTree(search.getSearchKey(), false);
    }

    /**
     * Searches downward from the current position, with the same empty-key guard as the upward
     * search.
     */
    @Override
    protected void click_TreeSearchDown(EventObject evt) {
        Search search = this.getControl("treesearch");
        if (search == null || StringUtils.isEmpty(search.getSearchKey())) return;
        this.searchTree(search.getSearchKey(), true);
    }

    /**
     * Does nothing when the tree or its focused node is absent.
     */
    protected void sendTreeNodeClick() {
        TreeView treeView = this.getControl("lefttree");
        if (treeView == null) {
            return;
        }
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (focusNodeId == null) {
            return;
        }
        treeView.treeNodeClick(null, focusNodeId);
    }

    /**
     * A node whose id converts to a negative number is not a member: clicking it calls loadLimit
     * for that node and cancels the event instead of looking anything up.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);

        // 懒加载
        if (IDUtils.toLong(evt.getNodeId()) < 0) {
            MemberTreeBuilder.get(getF7Parameter()).loadLimit(this.getControl("lefttree"),
                    (String) evt.getNodeId(), this.getPageCache());
            evt.setCancel(true);
            return;
        }

        //加入缓存以查找定位
        String nodeId = (String) evt.getNodeId();
        if (StringUtils.isNotEmpty(nodeId)) {
            Member curr = null;
            DynamicObject dataObj = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(nodeId),
                    getF7Parameter().entityNumber(), "id, name, number, longnumber");
            if (dataObj != null) {
                curr = new Member(dataObj.getLong("id"), dataObj.getString("name"), dataObj.getString("number"));
                curr.setLongNumber(dataObj.getString("longnumber"));
            } else {
                DynamicObject varObj = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(nodeId),
                        "eb_periodvariable", "id, name, number");
                if (varObj != null) {
                    curr = new Member(varObj.getLong("id"), varObj.getString("name"), varObj.getString("number"));
                    //变量没有长编码，以编码代替
                    curr.setLongNumber(varObj.getString("number"));
                }
            }

            cacheSearchTree(getPageCache(), curr);
        }
    }

    /**
     * Any failure during step loading is shown as an error notification instead of being
     * propagated.
     */
    @Override
    protected void treeNode_stepLoad(TreeNodeEvent evt) {
        TreeView treeView = ((TreeView) evt.getSource());
        String nodeId = (String) evt.getNodeId();
        try {
            if (nodeId != null) {
                this.treeStepLoad(treeView, nodeId);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * Only "lefttree" is handled; its single node is expanded using the member node-data cache
     * key.
     */
    protected void treeStepLoad(@NotNull TreeView treeView, @NotNull String nodeId) throws Exception {
        if ("lefttree".equals(treeView.getKey())) {
            MemberTreeBuilder.get(getF7Parameter()).stepLoadTree(treeView,
                    Collections.singletonList(nodeId), "CACHE_F7_TREE_MEMBER_NODE_DATA",
                    null, null, this.getPageCache());
        }
    }

    /**
     * Keeps a running count in "CACHE_TREE_SELECTED": plus one on check and minus one on uncheck,
     * starting from 0 when the entry is absent. For example, a stored "3" followed by an uncheck
     * gives "2". The count is not recomputed from the tree.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        super.treeNodeCheck(evt);
        String cacheSelected = this.getPageCache().get("CACHE_TREE_SELECTED");
        int selected = StringUtils.isNotEmpty(cacheSelected) ? Integer.parseInt(cacheSelected) : 0;
        selected = evt.getChecked() ? selected + 1 : selected - 1;
        this.getPageCache().put("CACHE_TREE_SELECTED", String.valueOf(selected));

        F7CommonUtils.get().showSelectedSize(this.getView(), this.getPageCache(), selected);
    }

    @Override
    protected void searchTree(Search search, String searchText) {
        this.searchTree(searchText, true);
    }

    /**
     * Search order: when the current position is a variable, the search looks among variables
     * after it, and an upward search that finds none restarts among members. Otherwise it searches
     * members after the position, then variables from the start (when shown), then members from
     * the start. If a downward search still finds nothing, it wraps to the first member and then
     * to the first variable.
     */
    private void searchTree(String searchText, boolean hasDown) {
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-searchTree");
        MemberF7Parameter _f7Param = getF7Parameter();

        try {
            SearchQuery query = getSearchFilter(searchText, hasDown, _f7Param, stats);
            stats.addInfo(query.toString());
            Member next;
            Member currMember = query.currMember;
            if (currMember != null && hasVarType(currMember.getId())) {
                //如果是子集，则先查询子集
                next = this.searchVar(_f7Param, query);
                if (next == null && !hasDown) {//如果上搜没有找到，那么再从所有成员中查找
                    query.currMember = null;
                    query.direction = null;
                    next = this.searchMember(_f7Param, query);
                }
            } else {
                //先查询成员
                next = this.searchMember(_f7Param, query);
                if (next == null) {
                    query.currMember = null;
                    query.direction = null;
                    //搜索子集
                    if (_f7Param.isShowVariable()) {
                        next = this.searchVar(_f7Param, query);
                    }
                    if (next == null) {
                        //再次从成员中查找
                        next = this.searchMember(_f7Param, query);
                    }
                }
            }
            if (next == null && hasDown) {//如果下搜没有找到，则从头开始搜
                query.currMember = null;
                query.direction = null;
                //从成员上开始搜
                next = this.searchMember(_f7Param, query);
                if (next == null) {//继续从子集搜索
                    if (_f7Param.isShowVariable()) {
                        next = this.searchVar(_f7Param, query);
                    }
                }
            }

            if (next == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);
                return;
            }

            this.cacheSearchTree(this.getPageCache(), next);

            stats.addInfo(JSON.toJSONString(next));

            // The long number is split on "!" and its last segment dropped, which leaves the
            // ancestor numbers. For example, "A!B!C" gives ["A","B"]. A variable's long number is
            // its own number, so a variable has no ancestors.
            String[] parents = next.getLongNumber().split("!");
            List<String> _parents = new ArrayList<>(parents.length);

            final int in = parents.length - 1;
            for (int i = 0; i < in; i++) {
                _parents.add(parents[i]);
            }
            List<String> expandIds = Lists.newArrayListWithExpectedSize(_parents.size());

            // A variable expands only its own id; a member queries its ancestors by number
            // instead.
            if (hasVarType(next.getId())) {
                expandIds.add(next.getId().toString());

            } else {
                // Ancestors are queried under the parameter's filters and ordered by longnumber,
                // so rows arrive top-down and expansion proceeds from the root outwards.
                QFBuilder builder = new QFBuilder();
                builder.add(_f7Param.filters().toList());
                builder.add("number", "in", _parents);

                boolean isFirst = true;
                boolean hasRoot = false;
                boolean isAccount = SysDimensionEnum.Account.getNumber().equals(_f7Param.getDimensionNumber());

                String fields = query.fields;
                if (isAccount && !fields.contains("dataset.id")) {
                    fields += ",dataset.id";
                }

                TreeNode root = F7TreeUtils.getCacheTreeNodeData(this.getPageCache(),
                        "CACHE_F7_TREE_MEMBER_NODE_DATA",
                        new LogStats("budget-log : "));
                try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree", _f7Param.entityNumber(),
                        fields, builder.toArray(), "longnumber")) {
                    if (ds != null) {
                        for (Row row : ds) {
                            // For the Account dimension, the first ancestor row's dataset id is
                            // added before any member id, but only when the cached tree holds a
                            // node with that id.
                            if (isAccount && isFirst) {
                                Long datasetid = row.getLong("dataset.id");
                                if (IDUtils.isNotNull(datasetid) && root != null) {
                                    if (root.getTreeNode(String.valueOf(datasetid)) != null) {
                                        expandIds.add(String.valueOf(datasetid));
                                    }
                                }
                            }
                            isFirst = false;

                            if (root != null && row.getString("id").equals(root.getId())) {
                                hasRoot = true;
                            }

                            expandIds.add(row.getString("id"));
                        }
                    }
                }

                // When the root is not among the ancestors, it is put at the front so that
                // expansion starts from it.
                if (!hasRoot && root != null) {
                    expandIds.add(0, root.getId());
                }
            }

            // Expands the collected ids in order through the member tree cache, passing the found
            // member's id as well.
            TreeView treeView = this.getControl("lefttree");
            MemberTreeBuilder.get(_f7Param, stats).stepLoadTree(treeView, expandIds,
                    "CACHE_F7_TREE_MEMBER_NODE_DATA",
                    next.getId().toString(), null, this.getPageCache());
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            stats.addInfo("end-searchTree");
            log.info(stats.toString());
        }

    }

    /**
     * Copies the shared filter list so that adding the direction does not alter query.filters,
     * which later retries reuse after the direction is cleared. The row limit of 1 with the
     * query's order returns the nearest match in the search direction.
     */
    protected Member searchMember(@NotNull MemberF7Parameter f7Param, @NotNull SearchQuery query) {
        Member next = null;
        List<QFilter> filters = new ArrayList<>(query.filters);
        if (query.direction != null) {
            filters.add(query.direction);
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree", f7Param.entityNumber(), query.fields,
                filters.toArray(new QFilter[0]), query.orderBy, 1)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                next = new Member(row.getLong("id"),
                        row.getString("name"), row.getString("number"));
                next.setLongNumber(row.getString("longnumber"));
            }
        }
        return next;
    }


    /**
     * Searches only the variable tree, always downward.
     */
    @Override
    protected void searchVar(Search search, String searchText) {
        this.searchVarTree(searchText, true);
    }

    /**
     * Searches variables only, wrapping to the first variable when a downward search runs past the
     * end. Just the variable's own id is expanded in "vartree", using the variable node-data cache
     * key; the ancestor list is used only to size that list.
     */
    protected void searchVarTree(String searchText, boolean hasDown) {
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-searchTree");
        MemberF7Parameter _f7Param = getF7Parameter();

        try {
            SearchQuery query = getSearchFilter(searchText, hasDown, _f7Param, stats);
            stats.addInfo(query.toString());
            Member next = this.searchVar(_f7Param, query);
            if (next == null && hasDown) {//如果下搜没有找到，则从头开始搜
                query.currMember = null;
                query.direction = null;
                next = this.searchVar(_f7Param, query);
            }

            if (next == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"), 1000);
                return;
            }

            this.cacheSearchTree(this.getPageCache(), next);

            stats.addInfo(JSON.toJSONString(next));

            String[] parents = next.getLongNumber().split("!");
            List<String> _parents = new ArrayList<>(parents.length);

            final int in = parents.length - 1;
            for (int i = 0; i < in; i++) {
                _parents.add(parents[i]);
            }
            List<String> expandIds = Lists.newArrayListWithExpectedSize(_parents.size());
            expandIds.add(next.getId().toString());

            TreeView treeView = this.getControl("vartree");
            VarTreeBuilder.get(_f7Param, stats).stepLoadTree(treeView, expandIds,
                    "CACHE_F7_TREE_VAR_NODE_DATA",
                    next.getId().toString(), null, this.getPageCache());
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
        } finally {
            stats.addInfo("end-searchTree");
            log.info(stats.toString());
        }

    }

    /**
     * Matches variables of the current model and dimension by number or name. The position is
     * compared by number, not long number, because variables have none: "number >" ascending for
     * down, and "number <" with descending order for up, so the nearest one comes first.
     */
    protected Member searchVar(@NotNull MemberF7Parameter f7Param, @NotNull SearchQuery query) {
        Member next = null;
        QFBuilder _builder = new QFBuilder();
        _builder.add("model", "=", f7Param.getModelId());
        _builder.add("dimension", "=", f7Param.getDimensionId());
        _builder.add(new QFilter("number", "like", "%" + query.searchText + "%").or("name", "like", "%" + query.searchText + "%"));
        String _order = "number";
        if (query.currMember != null && StringUtils.isNotEmpty(query.currMember.getNumber())) {
            if (query.hasDown) {
                _builder.add("number", ">", query.currMember.getNumber());
            } else {
                _builder.add("number", "<", query.currMember.getNumber());
                _order = "number desc";
            }
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree", "eb_periodvariable",
                "id,number,name", _builder.toArray(), _order, 1)) {
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                next = new Member(row.getLong("id"),
                        row.getString("name"), row.getString("number"));
                next.setLongNumber(row.getString("number"));
            }
        }
        // Only when no variable row matched, an Entity dimension with system variables shown
        // offers a built-in current-member entry whenever "@SYS_CUR" or its localized name
        // contains the search text. For example, "SYS" matches it. This happens whatever the
        // search direction.
        if (next == null) {
            if (f7Param.isShowSysVar() && SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber())) {
                String name = ResManager.loadKDString("当前成员", "DynamicTreeBuilder_1", "epm-eb-business");
                if ("@SYS_CUR".contains(query.searchText)
                        || name.contains(query.searchText)) {
                    next = new Member(F7Constant.ENTITY_SYSTEM_VAR_ID,
                            name, "@SYS_CUR");
                    next.setLongNumber("@SYS_CUR");
                }

            }

        }

        return next;
    }

    /**
     * Builds the shared part of a search. In view mode "memberid" is aliased as id, so rows are
     * read by "id" in both modes.
     */
    protected SearchQuery getSearchFilter(String searchText, boolean hasDown, MemberF7Parameter f7Param,
                                          LogStats stats) {
        String fields = "id,name,number,longnumber";

        if (f7Param.isView()) {
            fields = "memberid as id,name,number,longnumber";
        }

        QFBuilder builder = new QFBuilder();
        builder.add(f7Param.filters().toList());

        //加入权限
        if (f7Param.isVerifyPermission()) {
            Set<Long> _permissionIds = f7Param.getPermissionIds();
            if (_permissionIds != null) {
                if (f7Param.isView()) {
                    if (_permissionIds.isEmpty()) {
                        builder.add("memberid", "in", 0L);
                    } else {
                        builder.add("memberid", "in", _permissionIds);
                    }
                } else {
                    if (_permissionIds.isEmpty()) {
                        builder.add("id", "in", 0L);
                    } else {
                        builder.add("id", "in", _permissionIds);
                    }
                }
            }
        }

        // The select range narrows the search only when the parameter says it should affect
        // left-tree search.
        if (CollectionUtils.isNotEmpty(f7Param.getSelectRangeIds()) && f7Param.isSelectRangeAffectLeftTreeSearch()) {
            if (f7Param.isView()) {
                builder.add("memberid", "in", f7Param.getSelectRangeIds());
            } else {
                builder.add("id", "in", f7Param.getSelectRangeIds());
            }
        }

        // The text is matched anywhere in number, shownumber or name; when leaves are hidden, only
        // rows with isleaf "0" qualify.
        String _searchText = "%" + searchText + "%";
        builder.add(new QFilter("number", "like", _searchText).or("shownumber", "like", _searchText).or("name", "like", _searchText));
        if (!f7Param.isShowLeaf()) {
            builder.add("isleaf", "=", "0");//"0-非叶子节点" 1-叶子节点
        }

        //当前已选中的成员
        QFilter direction = null;
        // The cached search position sets the direction: strictly after its long number going
        // down, or strictly before it in descending order going up. For example, from "A!B" a
        // downward search returns the smallest greater long number, such as "A!B!C".
        Member _member = getSearchTreeByCache(getPageCache());
        String _order = "longnumber";
        if (_member != null && StringUtils.isNotEmpty(_member.getLongNumber())) {
            if (hasDown) {
                direction = new QFilter("longnumber", ">", _member.getLongNumber());
            } else {
                direction = new QFilter("longnumber", "<", _member.getLongNumber());
                _order = "longnumber desc";
            }
        }

        return new SearchQuery(_member, fields, builder.toList(), direction, _order, searchText, hasDown);

    }

    /**
     * Mutable holder passed between the search steps; callers null currMember and direction to
     * restart from the top, while filters stay unchanged because searchMember works on a copy.
     */
    private static class SearchQuery {
        public Member currMember;
        public String fields;
        public List<QFilter> filters;
        public QFilter direction;
        public String orderBy;
        public String searchText;
        public boolean hasDown;

        public SearchQuery(Member currMember, String fields, List<QFilter> filters, QFilter direction,
                           String orderBy, String searchText, boolean hasDown) {
            this.currMember = currMember;
            this.fields = fields;
            this.filters = filters;
            this.direction = direction;
            this.orderBy = orderBy;
            this.searchText = searchText;
            this.hasDown = hasDown;
        }
    }

}
