/*
 * Drives a member-selection popup over one dimension of a budget model, shown in one of three
 * mutually exclusive modes: a base-member list ("basemembers"), a view-member list ("billlistap"),
 * or an entry grid of period variables ("entryentity"). The page cache holds the selected tree
 * node, the display-mode flag "NODE_MEMBER_CACHE_SELECT_DT" and the chosen ids, and every handler
 * reads these back rather than keeping them in fields. A tree click stores the node id, switches
 * the visible control, then either refills the variable grid directly or refreshes the list, which
 * calls setFilter to build its query from that node. Submit returns the cached selection to the
 * parent, and the enable/disable action saves the selected members' disable flag and clears the
 * model cache.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.AbstractListF7;
import kd.epm.eb.formplugin.memberf7.newf7.face.IF7Base;
import kd.epm.eb.formplugin.memberf7.newf7.face.IMemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISelectedF7Cache;
import kd.epm.eb.formplugin.memberf7.newf7.face.ITreeCache;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class MemberListF7 extends AbstractListF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache, IF7Base, SubPage {

    /**
     * Parameter for this plugin instance, loaded lazily and dropped whenever the version stored in
     * the page cache no longer matches it.
     */
    private MemberF7Parameter f7Parameter = null;

    @Override
    public MemberF7Parameter getF7Parameter() {
        // A cached parameter is kept only while its version equals the one in the page cache. For
        // example, a cached version 3 against a page-cache value "4" clears it so the next step
        // reloads it; a null page-cache version keeps the cached object.
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            if(version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0){
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            f7Parameter = loadF7Parameter(getView(), getPageCache());
        }
        return f7Parameter;
    }

    /**
     * Model cache helper reused across calls; getModelCache replaces it only when it is still null
     * or a rebuild is requested.
     */
    private IModelCacheHelper modelCacheHelper = null;


    /**
     * Page-cache flag set to "true" once the user pages the view-member list, telling pageRelease
     * to persist the chosen page size.
     */
    private static final String PAGE_CACHE_VIEW_SHOW_ROWS = "PAGE_CACHE_VIEW_SHOW_ROWS";
    /**
     * Page-cache key for that page size, stored as a decimal string and read back by
     * getStorePageRow.
     */
    private static final String PAGE_CACHE_VIEW_SHOW_ROWS_SIZE = "PAGE_CACHE_VIEW_SHOW_ROWS_SIZE";

    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        // With reBuilder false, the first model id seen is the one that stays cached; later calls
        // with another id get the old helper back.
        if (modelCacheHelper == null || reBuilder) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs on every request, so both lists are reconfigured from the current parameter each
        // time; a null parameter leaves them untouched.
        MemberF7Parameter _f7Param = getF7Parameter();
        //处理关联成员的list
        BillList _viewList = getControl("billlistap");
        if(_viewList != null && _f7Param != null){
            _viewList.setOrderBy(_f7Param.orderBy());
        }
        //处理普通成员的list
        BillList _memberList = getControl("basemembers");
        // The base-member list is pointed at the parameter's base entity as a lookup list, so its
        // rows come from that entity and not from the form's default one.
        if (_memberList != null && _f7Param != null) {
            _memberList.setEntityId(_f7Param.baseEntityNumber());
            _memberList.getContext().setBillFormId(_f7Param.baseEntityNumber());
            _memberList.getContext().setLookup(true);
            _memberList.getContext().setBillListId(_memberList.getKey());
            if (getView().getFormShowParameter() instanceof ListShowParameter) {
                _memberList.getContext().setIsolationOrg(((ListShowParameter) getView().getFormShowParameter()).isIsolationOrg());
            }
            _memberList.setOrderBy(_f7Param.orderBy());
            // Uses the page size the user saved for the base entity if any, otherwise 1000 rows
            // per page.
            ListUserConfig listUserConfig = ListUserConfig.retrieve(_f7Param.baseEntityNumber());
            if(listUserConfig != null){
                _memberList.setPageRow(listUserConfig.getPageRows());
            }else{
                _memberList.setPageRow(1000);
            }
        }
    }

    @Override
    protected void initData() {
        // Only the list matching the mode (view or base members) gets its selection mode, starting
        // filter and order; the other list keeps its defaults and is later blanked by setFilter.
        MemberF7Parameter _f7Param = getF7Parameter();
        this.getModel().setValue("cbchildren", _f7Param.isIncludeChildren());
        if(_f7Param.isView()){
            BillList _viewList = this.getControl("billlistap");
            if (_viewList != null) {
                _viewList.setMulti(_f7Param.isMultiSelect());
                // The parameter's list filter is applied only while the list has no filters yet,
                // so filters that already exist are not overwritten.
                if (_viewList.getQueryFilterParameter().getQFilters().isEmpty()) {
                    _viewList.setFilter(_f7Param.listFilter().toFilter());
                }
                //添加排序
                _viewList.setOrderBy(_f7Param.orderBy());
            }
        }else{
            BillList _memberList = this.getControl("basemembers");
            if (_memberList != null) {
                // Preselected rows from the parameter are pushed into the base-member list so they
                // show as checked on first display.
                _memberList.putSelectedRows(_f7Param.selectedListRows());
                _memberList.setMulti(_f7Param.isMultiSelect());
                if (_memberList.getQueryFilterParameter().getQFilters().isEmpty()) {
                    _memberList.setFilter(_f7Param.listFilter().toFilter());
                }
                //添加排序
                _memberList.setOrderBy(_f7Param.orderBy());
            }
        }

        // The variable grid's multi-select metadata is set to match the list's, so both modes
        // allow the same number of picks.
        Map<String, Object> isMul = new HashMap<>();
        isMul.put("ismul", _f7Param.isMultiSelect());
        this.getView().updateControlMetadata("entryentity", isMul);
    }

    /**
     * 初始化UI
     */
    @Override
    protected void initUI(EventObject e) {
        MemberF7Parameter _f7Param = getF7Parameter();
        // The include-children checkbox is both shown and enabled only when the parameter allows
        // it; otherwise it keeps the value initData set from the parameter.
        getView().setVisible(_f7Param.isShowChildren(), "cbchildren");
        getView().setEnable(_f7Param.isShowChildren(), "cbchildren");
        // When the parameter has metrics the aggregation columns are hidden in both lists.
        if (_f7Param.hasMetric()) {
            this.getView().setVisible(false, "aggoprt", "aggoprt1");
        }
        if (!_f7Param.isShowShowNumber(_f7Param.baseEntityNumber())) {
            this.getView().setVisible(false, "number", "number1");
        }
    }

    /**
     * 显示数据
     */
    @Override
    protected void showData() {
        MemberF7Parameter _f7Param = getF7Parameter();
        Label caption = this.getControl("caption");
        if (caption != null) {
            if (StringUtils.isNotEmpty(_f7Param.getTitle())) {
                caption.setText(_f7Param.getTitle());
            } else {
                // Without a configured title the caption falls back to a localized text built from
                // the dimension name.
                caption.setText(ResManager.loadResFormat("%1维度成员", "MemberListF7_3", "epm-eb-formplugin", _f7Param.getDimensionName()));
            }
        }
        //显示Form上的数据列表
        String _dataType = getPageCache().get("NODE_MEMBER_CACHE_SELECT_DT");
        // A mode flag of "v" means the variable grid was the last view, so it is restored with
        // preselected variables marked; otherwise only base-member mode switches lists here, and
        // view mode keeps the visibility set by its layout.
        if(StringUtils.equals(_dataType, "v")){
            //只显示Form上的数据列表
            showVars();
            refreshVars(true);
        }else if(!_f7Param.isView()){
            showMembers();
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        MemberF7Parameter _f7Param = getF7Parameter();
        // View-member rows carry the real member id in "memberid"; this hidden column makes that
        // field part of the page data so beforePackageData can copy it into "id".
        if(_f7Param.isView()){
            IListColumn column = createListColumn("memberid", "memberid");
            column.setVisible(0);
            args.addListColumn(column);
        }
        // Optional columns are added only when the parameter asks for them; long name is a
        // computed column filled in packageData, the rest are filterable combo columns bound to
        // entity fields.
        if (_f7Param.showLongName()) {
            IListColumn column = createDynamicColumn("lna",
                    ResManager.loadKDString("长名称", "MemberDisplayTypeEnum_6", "epm-eb-common"), "200px");
            column.setTextAlign("left");
            args.addListColumn(column);
        }
        if (_f7Param.showSimpleName()) {
            IListColumn column = createComboColumn("simplename", ResManager.loadKDString("简称", "MemberListF7_2", "epm-eb-formplugin"));
            column.setTextAlign("left");
            args.addListColumn(column);
        }
        if (_f7Param.showDebitAndCredit()) {
            IListColumn column = createComboColumn("drcrdirect", ResManager.loadKDString("借贷方向", "MemberListF7_1", "epm-eb-formplugin"));
            args.addListColumn(column);
        }
        if (_f7Param.hasMetric()) {
            IListColumn column = createComboColumn("isagg", ResManager.loadKDString("是否聚合", "MemberListF7_5", "epm-eb-formplugin"));
            args.addListColumn(column);
            column = createComboColumn("storagenodetail", ResManager.loadKDString("是否非明细存储", "MemberListF7_11", "epm-eb-formplugin"));
            args.addListColumn(column);
        }
    }

    /**
     * Short form of the dynamic column builder with the default width of 120px.
     */
    protected DynamicTextListColumn createDynamicColumn(String fieldKey, String caption) {
        return createDynamicColumn(fieldKey, caption, "120px");
    }

    /**
     * The format expression is set to the field key so packageData can recognise the column by
     * that key.
     */
    protected DynamicTextListColumn createDynamicColumn(@NotNull String fieldKey, @NotNull String caption,
                                                        @NotNull String width) {
        DynamicTextListColumn column = new DynamicTextListColumn();
        column.setFormatExpression(fieldKey);
        setCommonColumn(column, fieldKey, caption, width);
        return column;
    }

    /**
     * Combo columns are the only ones built here with column filtering switched on.
     */
    protected ComboListColumn createComboColumn(@NotNull String fieldKey, @NotNull String caption) {
        ComboListColumn column = new ComboListColumn();
        setCommonColumn(column, fieldKey, caption, "120px");
        column.setColumnFilter(Boolean.TRUE);
        return column;
    }

    protected ListColumn createListColumn(@NotNull String fieldKey, @NotNull String caption) {
        ListColumn column = new ListColumn();
        setCommonColumn(column, fieldKey, caption, "120px");
        return column;
    }

    /**
     * Key, field name and list field key all use the same field key; columns start centred and
     * without sort or filter, and callers override the alignment or filter afterwards when needed.
     */
    protected void setCommonColumn(@NotNull AbstractListColumn column, @NotNull String fieldKey, @NotNull String caption,
                                   @NotNull String width) {
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnOrderAndFilter(Boolean.FALSE);
        column.setCaption(new LocaleString(caption));
        column.setWidth(new LocaleString(width));
        column.setTextAlign("center");
        column.setVisible(11);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        // Only view-member pages are rewritten: each row's "id" is replaced with its "memberid",
        // so selections made in view mode carry member ids like base-member rows do.
        if(evt.getSource() instanceof ListModel){
            ListModel listModel = (ListModel)evt.getSource();
            if("eb_viewmember".equals(listModel.getEntityId())){
                DynamicObjectCollection data = evt.getPageData();
                if(!data.isEmpty()){
                    DynamicObject tmpObj = data.get(0);
                    // The field check uses only the first row's type, since all rows of one page
                    // share that type; pages without "memberid" are left as they are.
                    if(tmpObj != null && tmpObj.getDataEntityType().getProperties().containsKey("memberid")){
                        for(DynamicObject _member : data){
                            _member.set("id", _member.get("memberid"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Cells with no formatted value are left empty and skip the member lookup.
        if (e.getFormatValue() == null) {
            return;
        }
        if (e.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc column = (DynamicTextColumnDesc) e.getSource();
            // The long-name cell is resolved by looking up the row's "number" in the model cache
            // for the current dimension and view, then building the name from the member's ordered
            // parents; when no member is found the default value stays.
            if ("lna".equals(column.getKey())) {
                MemberF7Parameter f7Param = getF7Parameter();
                if (f7Param.showLongName()) {
                    IModelCacheHelper modelCacheHelper = getModelCache(f7Param.getModelId());
                    DynamicObject object = e.getRowData();
                    Member member = modelCacheHelper.getMember(f7Param.getDimensionNumber(), f7Param.getViewId(),
                            object.getString("number"));
                    if (member != null) {
                        e.setFormatValue(member.getLongName(modelCacheHelper.getParentsByOrder(f7Param.getViewId(), member, false)));
                    }
                }
            }
        }
    }

    /**
     * 是否包含子节点
     *
     * @param evt
     */
    @Override
    protected void propertyChanged_children(PropertyChangedArgs evt) {
        super.propertyChanged_children(evt);
        // Toggling include-children refreshes the member list only when the selected node is not a
        // variable node; the variable grid is not refreshed by this handler.
        String nodeId = getCacheNodeId(getPageCache());
        if(!hasVarType(IDUtils.toLong(nodeId))){
            refreshList(getF7Parameter());
        }
    }

    /**
     * 禁用 or 启用
     * @param evt 事件
     */
    @Override
    protected void clickDisableOrEnable(EventObject evt) {
        IFormView view = getView();
        MemberF7Parameter f7Param = getF7Parameter();
        Long modelId = f7Param.getModelId();
        String dimensionNumber = f7Param.getDimensionNumber();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionNumber);
        Long viewId = f7Param.getViewId();
        // Runs only when the popup was opened to enable or disable; otherwise the click does
        // nothing and the view stays open.
        if (f7Param.isForEnable() || f7Param.isForDisable()) {
            List<String> numberNumbers = new ArrayList<>(16);
            //获取单据Form页面的数据
            Map<String, Map<String, String>> selectData = getSelectedIdsFromCache(getPageCache());
            if (selectData.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请选择数据。", "OrganizationViewEditPlugin_53","epm-eb-formplugin"));
                return;
            }
            // Selected ids are cached as strings, so they are parsed to longs; a key that is not a
            // number throws here.
            Set<Long> ids = selectData.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
            List<Member> members = dimension.getMembers(ids, viewId);
            StringBuilder errorMsg = new StringBuilder();
            Set<Member> memberSet = new HashSet<>(members);
            boolean disable;
            // Enabling is refused when a selected member's parent is disabled and not itself
            // selected. For example, picking child C of disabled parent P fails with C's number in
            // the message, while picking both P and C is allowed.
            if (f7Param.isForEnable()) {
                disable = false;
                for (Member member : members) {
                    Member parent = modelCache.getMember(dimensionNumber, viewId, member.getParentId());
                    if (parent != null && parent.isDisable() && !ids.contains(parent.getId())) {
                        errorMsg.append(member.getNumber()).append(",");
                    }
                }
                if (StringUtils.isNotEmpty(errorMsg.toString())) {
                    view.showTipNotification(ResManager.loadResFormat("%1的上级成员为禁用状态，不允许启用。", "MemberListF7_6", "epm-eb-formplugin", errorMsg.toString()));
                    return;
                }
            } else {
                // Disabling adds the children returned by the model cache for every non-leaf
                // member, then recomputes ids from the grown set so those rows are saved and
                // updated too.
                disable = true;
                for (Member member : members) {
                    if (!member.isLeaf()) {
                        List<Member> children = modelCache.getChildren(member, false);
                        memberSet.addAll(children);
                    }
                }
                ids = memberSet.stream().map(BaseCache::getId).collect(Collectors.toSet());
            }
            // Rows are loaded by model and id from the dimension's own member entity; disable date
            // and user are stamped only when disabling, and enabling leaves those two fields as
            // they are.
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("id", "in", ids));
            String entityNumber = dimension.getMemberModel();
            DynamicObject[] dys = BusinessDataServiceHelper.load(entityNumber, "id,number,disable,disabledate,disabler",
                    qFilter.toArray());
            for (DynamicObject dy : dys) {
                dy.set("disable", disable);
                if (disable) {
                    dy.set("disabledate", TimeServiceHelper.now());
                    dy.set("disabler", UserUtils.getUserId());
                }
                numberNumbers.add(dy.getString("number"));
            }
            // After the save, the view members are updated with the same ids and flag, then the
            // dimension version is bumped and the model's cache dropped, so later reads rebuild
            // from the saved state.
            SaveServiceHelper.save(dys);
            ViewMemberManager.getInstance().updateViewMemberDisableOrEnable(ids, disable, modelId, dimensionNumber, IDUtils.toLong(viewId));
            //清除缓存
            CubeUtils.updateDimensionVersion(modelId, dimension.getId());
            ModelCacheContext.removeModel(modelId);
            // The success message and operation log go to the parent view, using its form and app
            // ids; without a parent the change is still saved but nothing is logged or shown.
            IFormView parentView = view.getParentView();
            if (parentView != null) {
                FormShowParameter formShowParameter = parentView.getFormShowParameter();
                String formId = formShowParameter.getFormId();
                String appId = formShowParameter.getAppId();
                String successMsg;
                if (f7Param.isForEnable()) {
                    successMsg = ResManager.loadKDString("启用成功。", "OrganizationViewEditPlugin_51","epm-eb-formplugin");
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("启用", "MemberListF7_8", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("启用成功，编码：%1$s", "MemberListF7_10", "epm-eb-formplugin");
                    OperationLogUtil.log(appId, formId, "", "enable", opName, opDescription, new String[]{numberNumbers.toString()});
                } else {
                    successMsg = ResManager.loadKDString("禁用成功。", "OrganizationViewEditPlugin_52","epm-eb-formplugin");
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("禁用", "MemberListF7_7", "epm-eb-formplugin");
                    MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编码：%1$s，禁用成功。", "MemberListF7_9", "epm-eb-formplugin");
                    OperationLogUtil.log(appId, formId, "", "disable", opName, opDescription, new String[]{numberNumbers.toString()});

                }
                parentView.showSuccessNotification(successMsg);
            }
            // The popup closes after each enable or disable attempt that gets past the checks,
            // whether or not a parent exists.
            view.close();
        }
    }

    /**
     * 确定按钮事件
     *
     * @param evt
     */
    @Override
    protected void click_submit(EventObject evt) {
        // Returns the ids cached in the page cache, not the list's current row selection, together
        // with the extra params from getDataParams.
        returnSelectedData(getView(), getF7Parameter(), getSelectedIdsFromCache(getPageCache()), getDataParams());
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Answers only the "f7return" command, sending the cached selection and the property
        // settings built from the current model back to the hosting page.
        if ("f7return".equals(com.getOperation())) {
            String propSettingString = F7CommonUtils.get().getPropSettingString(getF7Parameter(), getModel());
            this.sendMsg(getView(), returnSelectedData2Template(getF7Parameter(), getSelectedIdsFromCache(getPageCache()), getDataParams(), "f7return", "eb_memberf7_view", propSettingString));
        }
    }

    /**
     * Extension hook for subclasses; returns a new empty map on each call, so nothing extra is
     * added by default.
     */
    protected Map<String, Object> getDataParams() {
        return Maps.newHashMap();
    }

    /**
     * 取消
     *
     * @param evt
     */
    @Override
    protected void click_cancel(EventObject evt) {
        // Returning null tells the parent that nothing was chosen.
        getView().returnDataToParent(null);
        getView().close();
    }

    /**
     * 树节点选择事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        //获取节点
        String nodeId = (String) evt.getNodeId();

        // The node id is cached first because setFilter and refreshVars, reached from the refresh
        // below, read it from the page cache.
        cacheNodeId(getPageCache(), nodeId);

        // Variable nodes switch to the entry grid and fill it without preselection; all other
        // nodes show the list for the current mode and refresh it, which re-runs setFilter.
        if (hasVarType(IDUtils.toLong(nodeId))) {
            showVars();
            refreshVars(Boolean.FALSE);
        } else {
            MemberF7Parameter f7Param = getF7Parameter();
            if (f7Param.isView()) {
                showViewMember();
            } else {
                showMembers();
            }
            refreshList(getF7Parameter());
        }
    }


    /**
     * 显示Members
     */
    protected void showMembers() {
        // Base-member mode: the other two controls are hidden and disabled, and the mode flag is
        // removed so setFilter builds member queries again.
        getView().setVisible(Boolean.TRUE, "basemembers");
        getView().setEnable(Boolean.TRUE, "basemembers");
        //隐藏Form上的数据列表
        getView().setVisible(Boolean.FALSE, "billlistap", "entryentity");
        getView().setEnable(Boolean.FALSE, "billlistap", "entryentity");
        //更新缓存类型
        getPageCache().remove("NODE_MEMBER_CACHE_SELECT_DT");
    }

    /**
     * 显示ViewMember
     */
    protected void showViewMember() {
        // View-member mode, with the same hiding and flag removal as showMembers.
        getView().setVisible(Boolean.TRUE, "billlistap");
        getView().setEnable(Boolean.TRUE, "billlistap");
        //隐藏Form上的数据列表
        getView().setVisible(Boolean.FALSE, "basemembers", "entryentity");
        getView().setEnable(Boolean.FALSE, "basemembers", "entryentity");
        //更新缓存类型
        getPageCache().remove("NODE_MEMBER_CACHE_SELECT_DT");
    }

    /**
     * 显示Vars
     */
    protected void showVars() {
        //显示Form上的数据列表
        getView().setVisible(Boolean.TRUE, "entryentity");
        // Variable mode: the "v" flag makes setFilter return empty results for both lists while
        // the grid is shown.
        getView().setEnable(Boolean.TRUE, "entryentity");
        //隐藏Form上的数据列表
        getView().setVisible(Boolean.FALSE, "basemembers", "billlistap");
        getView().setEnable(Boolean.FALSE, "basemembers", "billlistap");
        //更新缓存类型
        getPageCache().put("NODE_MEMBER_CACHE_SELECT_DT", "v");
    }

    /**
     * 刷新数据列表
     */
    protected void refreshVars(boolean showSelected) {
        // Rebuilds the variable grid from a direct query instead of a list refresh, then
        // re-selects rows whose ids are in the cached selection.
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-refreshVars");
        
        MemberF7Parameter _f7Param = getF7Parameter();
        String nodeId = getPageCache().get("NODE_MEMBER_CACHE_SELECT");
        Map<String, Map<String, String>> selectedData = getSelectedIdsFromCache(getPageCache());

        // With showSelected, the parameter's preselected variable ids are merged into the
        // selection map with null values, so only the key matters for marking rows.
        if (showSelected) {

            Map<Long, Integer> _selected = _f7Param.getSelectedData();
            if (_selected != null && !_selected.isEmpty()) {
                _selected.keySet().forEach(_id -> {
                    selectedData.put(IDUtils.toString(_id), null);
                });
            }
        }


        List<Integer> selRows = Lists.newLinkedList();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());
        // The multi-value group node shows group type "2" variables, the single-value node all
        // others; both limit to top-level rows (parentid "0") unless children are included.
        if (F7Constant.MULTI_VAR_ID.toString().equals(nodeId)) {
            builder.add("grouptype", "=", "2");
            if (!isIncludeChildren()) {
                builder.add("parentid", "=", "0");
            }
        } else if (F7Constant.SINGLE_VAR_ID.toString().equals(nodeId)) {
            builder.add("grouptype", "!=", "2");
            if (!isIncludeChildren()) {
                builder.add("parentid", "=", "0");
            }
        } else if (StringUtils.isNotEmpty(nodeId)) {
            // Any other node is filtered by variable type: 0 only hides year-offset variables when
            // that is not allowed, 1 excludes type "2" and can keep only self-adapting offsets,
            // and 2 keeps only type "2".
            if (_f7Param.getVariableType() == 0) {
                if (!_f7Param.isShowYearOffsetVar()) {//添加偏移转换对应参数
                    builder.add("offsettype", "!=", OffsetTypeEnum.YEAR_OFFSET.getKey());
                }
            } else if (_f7Param.getVariableType() == 1) { //添加偏移变量的过滤
                builder.add("grouptype", "!=", "2");
                if (!_f7Param.isShowYearOffsetVar()) {//添加偏移转换对应参数
                    builder.add("offsettype", "=", OffsetTypeEnum.SELF_ADAPTION.getKey());
                }
            } else if (_f7Param.getVariableType() == 2) {//添加序列变量的过滤
                builder.add("grouptype", "=", "2");
            }
            // With children included, the ids of the whole cached subtree under the node are
            // collected as allowed parent ids, and the node itself is matched by its own id.
            if (isIncludeChildren()) {
                Set<String> parentIds = new HashSet<>(16);
                parentIds.add(nodeId);
                //获取包含子节点的所有id
                TreeNode varRoot = F7TreeUtils.getCacheTreeNodeData(getPageCache(),
                        "CACHE_F7_TREE_VAR_NODE_DATA", stats);
                if (varRoot != null) {
                    // A node missing from the cached tree leaves only the node's own id as a
                    // parent, so only its direct children and itself match.
                    TreeNode currNode = varRoot.getTreeNode(nodeId, 10);
                    if (currNode != null) {
                        getChildIds(parentIds, currNode.getChildren());
                        //单值/序列变量的父节点字段值也可能为"0" 或 " "
                        if (F7Constant.VAR_TYPE_ID.toString().equals(nodeId)) {
                            parentIds.add("0");
                            parentIds.add(" ");
                        }
                    }
                }
                // Long.valueOf assumes the node id is numeric; a non-numeric id that reaches this
                // branch throws NumberFormatException.
                builder.add(new QFilter("parentid", "in", parentIds)
                        .or("id", "=", Long.valueOf(nodeId)));
            } else {
                builder.add(new QFilter("parentid", "=", nodeId)
                        .or("id", "=", Long.valueOf(nodeId)));
            }
        }
        //过滤日期变量中不在成员中的数据
        QFilter _varFilters = _f7Param.varFilters();
        if (_varFilters != null) {
            builder.add(_varFilters);
        }
        //获取查询条件
        Search search = getControl("searchlist");
        if (search != null) {
            String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                // Searches with more ' ' or '&' characters than the limit read from the business
                // parameter are rejected, so a long search text does not turn into a huge filter.
                int maxCount = BgParamUtils.loadIntParam("MEMBER_F7_FILTER_SIZE", 100, 50, 200);
                if (StringUtils.countSpaces(_searchText, ' ') > maxCount || StringUtils.countSpaces(_searchText, '&') > maxCount) {
                    throw new KDBizException(ResManager.loadKDString("查询条件过多，请减少查询的过滤条件。", "MemberListF7_12", "epm-eb-formplugin"));
                }
                // Unlike setFilter, the variable search passes false for both extra flags, so
                // number display and simple-name settings do not affect it.
                QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText, false, false);
                builder.add(searchFilter);
            }
        }
        // Variables come from the cache ordered by number; the grid is cleared and recreated each
        // time, so row indexes match that order.
        Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                "id,name,number", builder.toArray(), "number asc");
        getModel().deleteEntryData("entryentity");
        if (!vars.isEmpty()) {
            int rowIndex = 0;
            getModel().batchCreateNewEntryRow("entryentity", vars.size());
            for (DynamicObject var : vars.values()) {
                getModel().setValue("var_id", var.getLong("id"), rowIndex);
                getModel().setValue("var_name", var.getString("name"), rowIndex);
                getModel().setValue("var_number", var.getString("number"), rowIndex);
                if (selectedData.containsKey(var.getString("id"))) {
                    selRows.add(rowIndex);
                }
                rowIndex++;
            }
        }
        // Filling the grid by code is marked unchanged, so it does not count as an edit.
        getModel().setDataChanged(Boolean.FALSE);
        //选中已选中记录
        EntryGrid grid = getControl("entryentity");
        if (grid != null) {
            if (!selRows.isEmpty()) {
                int[] _selRows = new int[selRows.size()];
                int in = selRows.size();
                for (int i = 0; i < in; i++) {
                    _selRows[i] = selRows.get(i);
                }
                // All matching rows are selected and the first one gets focus; with no match the
                // grid is reset to its first page.
                grid.selectRows(_selRows, _selRows[0]);
            } else {
                grid.setPageIndex(1);
            }
        }

        stats.addInfo("end-refreshVars");
        log.info(stats.toString());
    }

    /**
     * Depth-first walk adding every descendant id of the given nodes into parentIds; null or empty
     * child lists end the recursion.
     */
    private void getChildIds(Set<String> parentIds, List<TreeNode> children) {
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                parentIds.add(child.getId());
                getChildIds(parentIds, child.getChildren());
            }
        }
    }

    /**
     * 根据选择的节点重新设置数据列表的过滤条件，简化成员表体树形方式
     *
     * @param evt
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-setFilter.");
        String _dataType = getPageCache().get("NODE_MEMBER_CACHE_SELECT_DT");
        // In variable mode both lists are given an id = 0 filter, so they return nothing while the
        // grid is in use.
        if(StringUtils.equals(_dataType, "v")){
            evt.getQFilters().clear();
            evt.getQFilters().add(new QFilter("id", "=", Long.valueOf(0)));
        }else{
            MemberF7Parameter _f7Param = getF7Parameter();
            BillList billList = null;
            if (evt.getSource() instanceof BillList){
                billList = (BillList) evt.getSource();
            }
            // The list that does not match the mode is blanked the same way and skips the rest, so
            // only one list ever loads rows.
            if(_f7Param.isView()){
                if(billList != null && "basemembers".equals(billList.getKey())){
                    evt.getQFilters().clear();
                    evt.getQFilters().add(new QFilter("id", "=", Long.valueOf(0)));
                    return;
                }
            }else{
                if(billList != null && "billlistap".equals(billList.getKey())){
                    evt.getQFilters().clear();
                    evt.getQFilters().add(new QFilter("id", "=", Long.valueOf(0)));
                    return;
                }
            }
            //获取节点
            String selectNodeId = getCacheNodeId(getPageCache());
            Long _selectNodeId;
            // Without a cached node the root member from the parameter is used.
            if (StringUtils.isEmpty(selectNodeId)) {
                _selectNodeId = _f7Param.getRootMemberId();
            } else {
                _selectNodeId = IDUtils.toLong(selectNodeId);
            }
            QFBuilder cusBuilder = new QFBuilder();
            // For the account dimension, a node that is a dataset filters members by that dataset
            // instead of by tree position.
            if (hasAccount() && hasDatasetId(_selectNodeId)) {
                cusBuilder.add("dataset", "=", _selectNodeId);
            } else {
                DynamicObject currMember;
                // In view mode the node holds a member id, so the view-member row for it is looked
                // up in the parameter's view, or among the analysis view members when enabled, and
                // its row id and long number are used instead.
                if (_f7Param.isView()) {
                    QFBuilder builder = new QFBuilder();
                    builder.add("model", "=", _f7Param.getModelId());
                    builder.add("dimension", "=", _f7Param.getDimensionId());
                    builder.add("memberid", "=", _selectNodeId);
                    QFilter analyseFilter = new QFilter("view", "=", _f7Param.getViewId());
                    if(_f7Param.isShowAnalyseMember()){
                        Set<Long> analyseMemberIds = MemberF7Utils.queryViewMemberId(_f7Param.getModelId(), _f7Param.getViewId());
                        if(analyseMemberIds != null && !analyseMemberIds.isEmpty()){
                            analyseFilter.or("id", "in", analyseMemberIds);
                        }
                    }
                    builder.add(analyseFilter);
                    currMember = BusinessDataServiceHelper.loadSingleFromCache(_f7Param.entityNumber(),
                            "id,longnumber", builder.toArray());
                    if(currMember != null){
                        _selectNodeId = currMember.getLong("id");
                    }
                } else {
                    currMember = BusinessDataServiceHelper.loadSingleFromCache(_selectNodeId, _f7Param.entityNumber(),
                            "id,longnumber");
                }
                // Including children matches the node plus every row whose long number starts with
                // the node's long number and "!". For example, node "A!B" matches "A!B!C" but not
                // "A!BX".
                if (isIncludeChildren()) {
                    QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
                    if(currMember != null){
                        includeFilter.or("longnumber", "like", currMember.getString("longnumber") + "!%");
                    }
                    cusBuilder.add(includeFilter);
                } else {
                    QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
                    includeFilter.or("parent", "=", _selectNodeId);
                    cusBuilder.add(includeFilter);
                }
            }
            //获取查询条件
            Search search = getControl("searchlist");
            if (search != null) {
                String _searchText = search.getSearchKey();
                if (StringUtils.isNotEmpty(_searchText)) {
                    int maxCount = BgParamUtils.loadIntParam("MEMBER_F7_FILTER_SIZE", 100, 50, 200);
                    if (StringUtils.countSpaces(_searchText, ' ') > maxCount || StringUtils.countSpaces(_searchText, '&') > maxCount) {
                        throw new KDBizException(ResManager.loadKDString("查询条件过多，请减少查询的过滤条件。", "MemberListF7_12", "epm-eb-formplugin"));
                    }
                    // Unlike the variable search, the member search also takes into account
                    // whether numbers are shown and whether the entity has simple names.
                    QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText,
                            _f7Param.isShowShowNumber(_f7Param.baseEntityNumber()),
                            Dimension.hasSimpleName(_f7Param.baseEntityNumber()));
                    if (searchFilter != null) {
                        cusBuilder.add(searchFilter);
                    }
                }
            }
            // Base filters are replaced with the parameter's list filter, and node, search and
            // column filters go into the custom filters.
            evt.getQFilters().clear();
            evt.getQFilters().addAll(_f7Param.listFilter().toList());
            evt.getCustomQFilters().addAll(cusBuilder.toList());
            if(billList != null){
                AbstractGrid.GridState state = billList.getEntryState();
                if (state.getColumnQFilter() != null) {
                    // Column filters picked in the list header are kept in grid state as
                    // Base64-serialised data and are deserialised back into the custom filters.
                    evt.getCustomQFilters().addAll((Collection) SerializationUtils.deSerializeFromBase64(state.getColumnQFilter()));
                }
            }
            // With permission checks on, a null id set adds no permission filter, an empty set
            // matches id 0 so nothing is shown, and otherwise only the permitted ids remain.
            if (_f7Param.isVerifyPermission()) {
                Set<Long> permissionIds = _f7Param.getPermissionIds();
                if (permissionIds != null) {
                    QFilter filter;
                    if(permissionIds.isEmpty()){
                        filter = new QFilter(_f7Param.pkField(), "=", 0L);
                    }else{
                        filter = new QFilter(_f7Param.pkField(), "in", permissionIds);
                    }
                    evt.setDataPermQFilters(Collections.singletonList(filter));
                }
            }
        }

        stats.add("begin-setFilter.");
        log.info(stats.toString());
    }

    protected boolean hasAccount(){
        // True only when the dimension number equals the system account dimension's number.
        return SysDimensionEnum.Account.getNumber().equals(getF7Parameter().getDimensionNumber());
    }

    protected boolean hasDatasetId(Long selectNodeId) {
        if (selectNodeId == null) {
            return false;
        }
        // A node counts as a dataset only if an "eb_dataset" record with that id exists; a null id
        // is never a dataset.
        return BusinessDataServiceHelper.loadSingleFromCache(selectNodeId, "eb_dataset", "id") != null;
    }


    /**
     * list界面的行单击事件
     *
     * @param evt
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Double-click is cancelled here, so it does not act on the row; selections are returned
        // only through submit or the "f7return" command.
        evt.setCancel(true);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        // The search target follows the cached node: variable nodes refill the grid without
        // preselection, and other nodes refresh the list, whose setFilter applies the search text.
        String nodeId = getCacheNodeId(getPageCache());
        if (hasVarType(IDUtils.toLong(nodeId))) {
            refreshVars(Boolean.FALSE);
        } else {
            refreshList(getF7Parameter());
        }
    }


    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The page size is read before the async task is queued, so the task only uses the
        // captured number and not the page cache.
        int storePageRow = getStorePageRow();
        if (isStorePageRow()) {
            // Saving runs on a shared pool with the current request context, so closing the page
            // does not wait on it; the size is saved under "eb_viewmember" only if the user paged
            // that list.
            EpmThreadPools.CommPools.execute(() -> {
                ListUserConfig listUserConfig = ListUserConfig.retrieve("eb_viewmember");
                if (listUserConfig == null) {
                    listUserConfig = new ListUserConfig();
                }
                listUserConfig.setPageRows(storePageRow);
                listUserConfig.store("eb_viewmember");
            }, RequestContext.getOrCreate());
        }
    }

    @Override
    protected void pagerClick(PagerClickEvent evt) {
        super.pagerClick(evt);
        if(evt.getSource() instanceof BillList){
            BillList _billList = (BillList) evt.getSource();
            // Only paging in the view-member list records a size; paging the base-member list is
            // not stored.
            if(StringUtils.equals("eb_viewmember", _billList.getEntityId())){
                setStorePageRow(evt.getPageRows());
            }
        }

    }

    protected boolean isStorePageRow(){
        // An absent value parses as false, so nothing is stored unless setStorePageRow ran.
        return Boolean.parseBoolean(getPageCache().get(PAGE_CACHE_VIEW_SHOW_ROWS));
    }

    protected void setStorePageRow(int storePageRow){
        // The flag and the size are written together, so a stored size always comes with a true
        // flag.
        getPageCache().put(PAGE_CACHE_VIEW_SHOW_ROWS, Boolean.TRUE.toString());
        getPageCache().put(PAGE_CACHE_VIEW_SHOW_ROWS_SIZE, String.valueOf(storePageRow));
    }


    protected int getStorePageRow() {
        // Falls back to 1000 when the key is missing or the stored text is not a number; a parse
        // failure is logged and does not reach the caller.
        int pageRow = 1000;
        try{
            String value = getPageCache().get(PAGE_CACHE_VIEW_SHOW_ROWS_SIZE);
            if(value != null){
                pageRow = Integer.parseInt(value);
            }
        }catch (Exception ex){
            log.error("getStorePageRow", ex);
        }
        return pageRow;
    }

}
