/*
 * Runs a budgeting workbench page: the user picks a model and a range (business model, org view,
 * period, version, data type, task-only flag), a left tree shows the organizations that range
 * assigns, and a right grid lists report processes for the chosen tree node with status tabs and a
 * filter container. Choosing a model leads through initConditionAp, initRangeType and
 * setRangeDefault to cacheBaseCondition, then buildLeftTree, then loadRightEntry, which queries
 * reports from the range fields plus filters kept in the page cache. The page cache is the shared
 * state between requests, holding keys such as "model", "currentNodeIdCache", "qFilters",
 * "fastFilters", "needDefaultQuery", "currentTabCache", "var_error" and the cached range IDs.
 * cacheBaseCondition reads the range fields back from the model, so those fields must be set
 * before it runs. Toolbar items, confirmations and close callbacks that are not handled here are
 * passed to report commands or click events built from the main view.
 */
package kd.epm.eb.formplugin.workbench;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.WorkbenchListDataService;
import kd.epm.eb.business.workbench.WorkbenchRangeDataService;
import kd.epm.eb.business.workbench.WorkbenchVarDataService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.model.Page;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.workbench.WorkbenchConstant;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.workbench.command.IReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.IReportClickEvt;
import kd.epm.eb.formplugin.workbench.event.main.ItemEvtEnum;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchLeftTreeViewHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchListViewHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchMainViewHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * <p>工作台主界面</p>
 * <p>处理相关操作</p>
 *
 */
public class WorkbenchMainPlugin extends AbstractListPlugin implements FilterContainerInitListener, DynamicPage,
        SearchEnterListener, TreeNodeClickListener, EntryGridBindDataListener, TabSelectListener {

    /**
     * Logger used to record which path triggered cacheBaseCondition and the stage timings
     * collected in buildLeftTree.
     */
    private static final Log log = LogFactory.getLog(WorkbenchMainPlugin.class);
    /**
     * Binds the filter container to the report process bill form so that its scheme columns and F7
     * lookups resolve against that form. It hooks the search-click and before-F7 handlers and
     * attaches bind-data and hyperlink listeners to the report grid. The plugin class name is also
     * written to the page cache under "thisPluginNameKey".
     */
    @Override
    public void initialize() {
        super.initialize();

        FilterContainer fc = this.getControl("filtercontainerap");
        // The filter container is wired only when the layout supplies it, whereas the grid lookup
        // below has no such guard and must exist.
        if(fc != null) {
            fc.getContext();
            //必须设置单据模型id
            fc.setBillFormId("eb_reportprocess");
            fc.setTitle(new LocaleString(ResManager.loadKDString("报表列表", "WorkbenchMainPlugin_1", "epm-eb-formplugin", new Object[0])));
            fc.addFilterContainerInitListener(this);
            // 注册查询按钮单击事件
            fc.addSearchClickListener(this::filterContainerSearchClick);
            //注册F7选择前事件
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);//过滤基础资料
        }
        // 将当前插件名称放入缓存
        getPageCache().put("thisPluginNameKey", this.getClass().getName());
        // Bind-data events go to entryGridBindData for status colouring, and hyperlink clicks go
        // to hyperLinkClick, which opens reports or the central approval list.
        EntryGrid entryGrid = this.getControl("billlist_entity");
        entryGrid.addDataBindListener(this);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Registers the toolbar, search box, previous/next and setting buttons, org tree and status
     * tab. The closing initConditionAp(false) redraws the dynamic dimension F7 fields on each
     * registration without reloading any data. It returns at once while no model id can be
     * resolved.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Search searchMember = getControl("searchap");
        searchMember.addEnterListener(this);
        addClickListeners("searchbefore","searchnext","btn_setting");
        TreeView orgTreeView = getControl("orgtree");
        orgTreeView.addTreeNodeClickListener(this);
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
        this.initConditionAp(Boolean.FALSE);
    }

    /**
     * New page data triggers initModel, which initializes conditions only when the model record is
     * found.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initModel();
    }

    /**
     * 初始化报表早报范围，模型、组织、版本、期间、数据类型，或者获取上局缓存
     */
    public void initRangeType(){
        // With no model id nothing is loaded and the range fields keep their values. Otherwise
        // this model's last saved whole user selection goes to the range service, which returns
        // the default range members; setRangeDefault then applies them.
        Long modelId = getModelId();
        if(IDUtils.isNotNull(modelId)){
            //加载上次缓存
            Map<String, Object> userSelect = (Map<String, Object>)UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), getModelId(), Map.class);
            Map<String, Object> defaultRangeDimMember = WorkbenchRangeDataService.getInstance().getDefaultRangeDimMember(modelId, userSelect);
            this.setRangeDefault(defaultRangeDimMember);
        }
    }

    /**
     * The map must be non-null. A non-empty map writes each range value into its model field and
     * copies the chosen record's name into the matching "f7_" text field, which is what the range
     * area displays. Keys other than the six range keys change nothing. An empty map instead
     * clears every range field, every display text and the cached base condition.
     */
    public void setRangeDefault(Map<String, Object> defaultRangeDimMember){
        if(!defaultRangeDimMember.isEmpty()){
            for (Map.Entry<String, Object> entry : defaultRangeDimMember.entrySet()) {
                String key = entry.getKey();
                // The org view's name goes to the fixed "f7_eb_dimensionview" field instead of a
                // key derived from a dimension number.
                if(key.equals("rangeorgview")){
                    this.getModel().setValue("rangeorgview",entry.getValue());
                    DynamicObject orgView = (DynamicObject) this.getModel().getValue("rangeorgview");
                    if(orgView != null) {
                        this.getModel().setValue("f7_eb_dimensionview", orgView.getString("name"));
                    }
                }else if (key.equals("rangebizmodel")){
                    this.getModel().setValue("rangebizmodel",entry.getValue());
                }else if (key.equals("taskonly")){
                    this.getModel().setValue("taskonly",entry.getValue());
                }else {
                    String dimKey="'";
                    DynamicObject temp=null;
                    // Display keys are "f7_" plus the dimension number lowercased with
                    // Locale.ROOT. This matches the keys that openRangeSelectView and
                    // initConditionAp work with whatever the default locale is.
                    if(entry.getKey().equals("rangeperiod")) {
                        this.getModel().setValue("rangeperiod",entry.getValue());
                        dimKey = "f7_" + SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase(Locale.ROOT);
                        temp = (DynamicObject) this.getModel().getValue("rangeperiod");
                    }else if (entry.getKey().equals("rangeversion")){
                        this.getModel().setValue("rangeversion",entry.getValue());
                        dimKey = "f7_" + SysDimensionEnum.Version.getNumber().toLowerCase(Locale.ROOT);
                        temp = (DynamicObject) this.getModel().getValue("rangeversion");
                    }else if (entry.getKey().equals("rangedatatype")){
                        this.getModel().setValue("rangedatatype",entry.getValue());
                        dimKey = "f7_" + SysDimensionEnum.DataType.getNumber().toLowerCase(Locale.ROOT);
                        temp = (DynamicObject) this.getModel().getValue("rangedatatype");
                    }
                    // temp stays null when the value was set to null or the key matched no branch,
                    // and in that case the display text is left as it was.
                    if(temp!=null){
                        this.getModel().setValue(dimKey, temp.getString("name"));
                    }
                }
            }
            // Caching runs after the loop because cacheBaseCondition reads the IDs back from the
            // model fields. Any task package or assign scheme IDs already in the map are reused
            // instead of being queried again.
            log.info("cacheBaseCondition setRangeDefault");
            this.cacheBaseCondition(defaultRangeDimMember);
        }else {
            // The empty-map branch: the display texts are cleared along with the range fields so
            // that no stale names remain visible.
            this.getModel().setValue("f7_"+ SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase(Locale.ROOT),null);
            this.getModel().setValue("f7_"+ SysDimensionEnum.Version.getNumber().toLowerCase(Locale.ROOT),null);
            this.getModel().setValue("f7_"+ SysDimensionEnum.DataType.getNumber().toLowerCase(Locale.ROOT),null);
            this.getModel().setValue("f7_eb_dimensionview",null);
            this.getModel().setValue("taskonly", Boolean.FALSE);
            this.getModel().setValue("rangeorgview", null);
            this.getModel().setValue("rangedatatype", null);
            this.getModel().setValue("rangeversion", null);
            this.getModel().setValue("rangeperiod", null);
            this.getModel().setValue("rangebizmodel", null);
            // Refreshes the flex panel that holds the "f7_" text fields, then drops the cached
            // range IDs and variable values.
            this.getView().updateView("flexdim");
            this.clearBaseCondition();
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.startsWith("f7_")) {
            TextEdit edit = new TextEdit();
            edit.setKey(key);
            edit.setModel(getModel());
            edit.setView(getView());
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String key = evt.getOperateKey();
        if ("refresh".equals(key)) {
            this.refreshReportList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if(evt.getResult().equals(MessageBoxResult.Yes)){
            IReportCommand cmd = IReportCommand.dispatchCommand(callBackId, getView(), this);
            if(cmd!=null){
                cmd.setMessageBoxClosedEvent(evt);
                CommandParam param = ReportCommandHelper.buildCommandInMain(getView());
                cmd.execute(param);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.startsWith("f7_")) {
            this.handleF7CloseCallBack(closedCallBackEvent);
        }else if ("btn_setting".equals(actionId)) {
            this.handleModelCloseCallBack(closedCallBackEvent);
        }else if ("OperationResult".equals(actionId)) {
            this.refreshReportList();
        }else if ("ReportCommitTaskCallBack".equals(actionId)){
            ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
        }else if ("ExamineCheckTaskCallBack".equals(actionId)){
            ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
        }else{
            IReportCommand cmd = IReportCommand.dispatchCommand(actionId, getView(), this);
            if (cmd != null) {
                cmd.setCloseCallBackEvent(closedCallBackEvent);
                CommandParam param = ReportCommandHelper.buildCommandInMain(getView());
                cmd.execute(param);
            }
        }
    }

    /**
     * Acts only when the model lookup returned a non-empty row collection. Because that list is
     * single-select, only row 0 is read. Picking the model that is already cached returns early,
     * so the current range is kept.
     */
    private void handleModelCloseCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
                if(modelId.toString().equals(getPageCache().get("model"))){
                    return;
                }
                //模型改变时，模型下方区域清空，然后重新加载
                this.getModel().setValue("rangedatatype",null);
                this.getModel().setValue("rangeversion",null);
                this.getModel().setValue("rangeperiod",null);
                this.getModel().setValue("rangeorgview",null);
                this.getModel().setValue("rangebizmodel",null);

                this.getModel().setValue("model", modelId);
                // The cache is updated before updateModelLabels and initConditionAp run, because
                // getModelId reads this "model" entry.
                this.getPageCache().put("model", modelId.toString());
                //更新左上部标签显示
                this.updateModelLabels();
                //更新用户选择，保存上次选择的模型
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                //更新自由维度字段，维度初始化为默认值
                this.initConditionAp(Boolean.TRUE);
            }
        }
    }

    /**
     * Expects a map from the range selector. Any other return value, or an empty map such as a
     * cancel produces, is ignored. initConditionAp(false) runs first so the dimension text fields
     * exist before names are written into them. The tree is rebuilt at the end from the new range.
     */
    private void handleF7CloseCallBack(ClosedCallBackEvent closedCallBackEvent){
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            if (!data.isEmpty()) {
                this.initConditionAp(Boolean.FALSE);
                for (Map.Entry<String, Object> stringLongEntry : data.entrySet()) {
                    // Only entries whose key starts with "range" are written to the model. The
                    // whole map still goes to cacheBaseCondition, so any task package or scheme ID
                    // sets it carries are reused.
                    if (!stringLongEntry.getKey().startsWith("range")) {
                        continue;
                    }
                    // After each value is set, the record is read back to fill the display text. A
                    // null record leaves the display text unchanged.
                    this.getModel().setValue(stringLongEntry.getKey(), stringLongEntry.getValue());
                    DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(stringLongEntry.getKey());
                    if(stringLongEntry.getKey().equals("rangeperiod")&&dynamicObject!=null){
                        this.getModel().setValue("f7_"+SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase(Locale.ROOT),dynamicObject.getString("name"));
                    }else if (stringLongEntry.getKey().equals("rangedatatype")&&dynamicObject!=null){
                        this.getModel().setValue("f7_"+SysDimensionEnum.DataType.getNumber().toLowerCase(Locale.ROOT),dynamicObject.getString("name"));
                    }else if (stringLongEntry.getKey().equals("rangeversion")&&dynamicObject!=null){
                        this.getModel().setValue("f7_"+SysDimensionEnum.Version.getNumber().toLowerCase(Locale.ROOT),dynamicObject.getString("name"));
                    }else if (stringLongEntry.getKey().equals("rangeorgview")&&dynamicObject!=null){
                        this.getModel().setValue("f7_eb_dimensionview",dynamicObject.getString("name"));
                    }
                }
                log.info("cacheBaseCondition handleF7CloseCallBack");
                this.cacheBaseCondition(data);
                this.getView().updateView("flexdim");
                this.buildLeftTree();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "btn_refresh":
                this.refreshReportList();
                break;
            default:
                IReportClickEvt reportClickEvt = IReportClickEvt.dispatchEventInMain(itemKey, getView(), this);
                if (reportClickEvt != null) {
                    CommandParam param = ReportCommandHelper.buildCommandInMain(getView());
                    param.setRptEntryDtoList(WorkbenchListViewHelper.getSelectedEntry(getView()));
                    reportClickEvt.execute(param);
                }
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if (key.startsWith("f7_")) {
            this.openRangeSelectView(key);
        }else if ("searchbefore".equals(key)) {
            this.moveSearchResult(-1);
        }else if ("searchnext".equals(key)) {
            this.moveSearchResult(1);
        }else if ("btn_setting".equals(key)) {
            this.showModelForm();
        }
    }

    /**
     * Opens the model list as a modal, single-select lookup with the current model preselected.
     * The close callback id "btn_setting" routes the choice to handleModelCloseCallBack.
     */
    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_setting"));
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
        // The model field may have no filters of its own; a fresh list lets ModelUtil's model
        // filters be appended either way.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        addSpecialParam(listShowParameter);
        List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
        if (CollectionUtils.isNotEmpty(modelFilter)){
            qFilterList.addAll(modelFilter);
        }
        listShowParameter.setSelectedRow(getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        getView().showForm(listShowParameter);
    }

    /**
     * The dimension is found by testing whether the key contains the lowercased DataType, Version
     * or BudgetPeriod number, in that order, and the first match wins. A key that matches none of
     * them opens nothing. The dimension found only decides whether to open; the selector receives
     * the whole cached range instead.
     */
    private void openRangeSelectView(String key) {
        String dimNumber = "";
        if (key.contains(SysDimensionEnum.DataType.getNumber().toLowerCase(Locale.ROOT))) {
            dimNumber = SysDimensionEnum.DataType.getNumber();
        }else if (key.contains(SysDimensionEnum.Version.getNumber().toLowerCase(Locale.ROOT))) {
            dimNumber = SysDimensionEnum.Version.getNumber();
        }else if (key.contains(SysDimensionEnum.BudgetPeriod.getNumber().toLowerCase(Locale.ROOT))) {
            dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        }
        if (StringUtils.isEmpty(dimNumber)) {
            return;
        }

        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("bgm_workbench_rangef7");
        formShowParameter.setCustomParam("model", this.getModelId());
        // Values come from the page cache as strings. A null ID cached by cacheBaseCondition
        // arrives as the text "null", and a key never cached arrives as null.
        formShowParameter.setCustomParam("rangebizmodel", this.getPageCache().get("rangebizmodel"));
        formShowParameter.setCustomParam("rangeorgview", this.getPageCache().get("rangeorgview"));
        formShowParameter.setCustomParam("rangeversion", this.getPageCache().get("rangeversion"));
        formShowParameter.setCustomParam("rangeperiod", this.getPageCache().get("rangeperiod"));
        formShowParameter.setCustomParam("rangedatatype", this.getPageCache().get("rangedatatype"));
        formShowParameter.setCustomParam("taskonly", this.getPageCache().get("taskonly"));
        // The clicked key becomes the action id, so closedCallBack recognises the "f7_" prefix and
        // calls handleF7CloseCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("520px");

        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propKey) {
            case "taskonly":
                //过滤条件中任务标识变化,需要重新刷新数据
                log.info("cacheBaseCondition propertyChanged");
                this.cacheBaseCondition(null);
                this.buildLeftTree();
                break;
            case "showtype":
                WorkbenchLeftTreeViewHelper.getInstance().changeShowType(newValue,getPageCache(),this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 初始化模型部分内容
     */
    private void initModel(){
        //设置预算模型
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", this.getModelId(), "id,number,name");
        // When no record is found for the resolved model id, the model field, label and condition
        // area stay uninitialized. Otherwise the full initialization runs with data loading.
        if (modelObj != null){
            this.getModel().setValue("model",modelObj.getLong("id"));
            this.updateModelLabels();
            this.initConditionAp(Boolean.TRUE);
        }
    }

    /**
     * 初始化条件区域
     *
     */
    private void initConditionAp(boolean needLoadData) {
        // needLoadData true also loads the saved range defaults and rebuilds the tree; false only
        // redraws the dimension fields. buildLeftTree calls this with false, which keeps the two
        // methods from calling each other in a loop. Without a model id nothing is drawn.
        Long modelId = getModelId();
        if(IDUtils.isNull(modelId)) {
            return;
        }
        String workbenchShowType = CommonUtils.getWorkbenchShowType(modelId);
        // The helper fills this set with the keys of dimension fields that must not be edited.
        Set<String> disableKey = new HashSet<>(4);
        //重绘flex维度过滤容器类
        Page page = WorkbenchMainViewHelper.getInstance().addBasedataF7ToMainEntity(this, this.getModel(),
                "flexdim", getModelId(), getView(), disableKey);
        // The redrawn page is stored through setPage and then sent to the view with updatePage.
        setPage(getView(), page);
        page.updatePage(getView());
        //启用默认维度，再禁用不可编辑的维度
        if(CollectionUtils.isNotEmpty(disableKey)){
            for (String s : WorkbenchConstant.defaultDim) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"f7_"+s.toLowerCase(Locale.ROOT)});
            }
            for (String s : disableKey) {
                this.getView().setEnable(Boolean.FALSE, new String[]{s});
            }
        }
        this.getPageCache().put("showtypecache",workbenchShowType);
        //按显示类型切换范围区域
        if("2".equals(workbenchShowType)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexrange"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"reportandtaskflex"});
        }else {
            this.getView().setVisible(Boolean.TRUE,new String[]{"flexrange"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"reportandtaskflex"});
            if(needLoadData){
                this.initRangeType();
            }
        }
        if(needLoadData){
            this.buildLeftTree();
        }
    }

    /**
     * 更新头部标签
     */
    private void updateModelLabels(){
        // With no model in the field nothing changes. Otherwise the id is also written to the
        // "model" cache entry, keeping getModelId in step with the field.
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        if (model == null){
            return;
        }
        this.getPageCache().put("model",model.getLong("id")+"");
        Label modelLabel = this.getControl("modellabel");
        modelLabel.setText(model.getString("name"));
    }

    /**
     * 获取模型
     * @return 模型
     */
    @Override
    public Long getModelId() {
        // The cached "model" string is handed with the view to the main view helper, which
        // resolves the id. Every range query, filter and user-selection save in this page goes
        // through this method.
        String modelIdStr = this.getPageCache().get("model");
        Long modelId = WorkbenchMainViewHelper.getInstance().getModelId(modelIdStr,getView());
        return modelId;
    }

    /**
     *@描述 过滤基础资料，因为根据模型过滤，所以view.getModel方式获取不到模型id
     *      需要自已从page缓存中获取
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Template and entity name lookups are restricted to the current model, whose id comes
        // from the page cache through getModelId. For any other field an empty filter list is set.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        if ("template.name".equals(fieldName)) {
            filters.add(new QFilter("model","=",getModelId()));
        }else if ("entity.name".equals(fieldName)) {
            filters.add(new QFilter("model","=",getModelId()));
        }
        args.setQfilters(filters);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        schemeFilterColumns.removeIf(filterColumn -> "submituser.name".equals(filterColumn.getFieldName()));
    }

    /**
     * 描述：查询按钮单击事件
     * @param searchClickEvent
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent){
        // Setting "needDefaultQuery" stops later loads from adding the default scheme filter. Both
        // filter kinds are Base64-serialized into the page cache, or set to an empty string when
        // absent, so that filterReportProcessListByFilter can rebuild them on later requests. The
        // grid then reloads for the cached node.
        getPageCache().put("needDefaultQuery","false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();

        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(fastQFilters)){
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            }else {
                getPageCache().put("fastFilters", "");
            }
        }else {
            getPageCache().put("fastFilters", "");
        }

        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(qFilters)){
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        }else {
            getPageCache().put("qFilters", "");
        }

        String nodeId = getPageCache().get("currentNodeIdCache");
        this.loadRightEntry(IDUtils.toLong(nodeId));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String focusNodeId = (String) evt.getNodeId();
        this.getPageCache().put("currentNodeIdCache", focusNodeId);
        boolean showExamineReportList = this.isShowExamineReportList();

        if(showExamineReportList){
            IReportClickEvt examineReportEvt = IReportClickEvt.dispatchEventInMain(ItemEvtEnum.LIST_EXAMINE_REPORT.getCmd(), this.getView(), this);
            if (examineReportEvt != null) {
                CommandParam cmdParam = ReportCommandHelper.buildCommandInMain(getView());
                examineReportEvt.execute(cmdParam);
            }
        }else {
            this.loadRightEntry(IDUtils.toLong(focusNodeId));
        }
    }

    /**
     * Only the cached text "1" counts as true; a missing key counts as false.
     */
    private boolean isShowExamineReportList() {
        return "1".equals(this.getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        WorkbenchLeftTreeViewHelper.getInstance().search(searchEnterEvent,getPageCache(),this.getControl("orgtree"),getView());
        this.refreshReportList();
    }

    /**
     * 控制左侧树搜索结果上下移动定位
     * @param moveStep <div>-1表示为点上一个</div> <div>1表示为点下一个</div>
     */
    private void moveSearchResult(int moveStep) {
        // Passes the step to the tree helper, then reloads the grid for the node id cached
        // afterwards.
        WorkbenchLeftTreeViewHelper.getInstance().moveSearchResult(moveStep,getPageCache(),getView(),this.getControl("orgtree"));
        this.refreshReportList();
    }

    /**
     * 构建左侧组织树
     */
    private void buildLeftTree() {
        // If cacheBaseCondition flagged conflicting variable assignments, the tree, grid and
        // current node are cleared and an error is shown instead of building. Otherwise the
        // dimension fields are redrawn and the assigned organizations are fetched. With none, the
        // tree is emptied and the grid is loaded with 0. With some, the tree is built, the show
        // type reapplied and the grid loaded for the cached node.
        LogStats stats = new LogStats("buildLeftTree-log:");
        stats.addInfo("buildLeftTree-start.");
        TreeView orgTreeView = this.getControl("orgtree");
        String varError = getPageCache().get("var_error");
        if("true".equals(varError)){
            getPageCache().remove("currentNodeIdCache");
            orgTreeView.deleteAllNodes();
            this.getModel().deleteEntryData("billlist_entity");
            this.getView().updateView("billlist_entity");
            this.getView().showErrorNotification(ResManager.loadKDString("相同期间、版本、数据类型的任务包或下达方案存在同一变量多种赋值，请检查。", "WorkbenchDataService_0", "epm-eb-business", new Object[0]));
            return;
        }
        // Passing false redraws the fields without reloading, since true would call buildLeftTree
        // again.
        this.initConditionAp(false);
        Set<Long> orgIds = this.getAssignOrgIds();
        stats.add("getAssignOrgIds end");
        if (CollectionUtils.isEmpty(orgIds)) {
            getPageCache().remove("currentNodeIdCache");
            orgTreeView.deleteAllNodes();
            this.loadRightEntry(0L);
            return;
        }
        Long orgViewId = (Long)this.getValue("rangeorgview","id");
        WorkbenchLeftTreeViewHelper.getInstance().initOrgView(orgTreeView, this.getPageCache(), this.getAssignOrgIds(),
                orgViewId,this.getModelId(),null,"bgm_workbench_main");
        stats.add("initOrgView end");
        Object showtype = this.getModel().getValue("showtype");
        WorkbenchLeftTreeViewHelper.getInstance().changeShowType(showtype,getPageCache(),this.getView());
        // Loads the grid for whatever node id the page cache holds once the tree has been built.
        this.loadRightEntry(IDUtils.toLong(this.getPageCache().get("currentNodeIdCache")));
        stats.add("loadRightEntry end");
        stats.addInfo("buildLeftTree-end.");
        log.info(stats.toString());
    }

    /**
     * 获取当前条件下任务包和下达方案所下达的左侧组织树顶端组织
     * @return
     */
    private Set<Long> getAssignOrgIds() {
        // Reads the IDs of the selected data type, version, period, org view and business model,
        // plus the task-only flag, from the model fields. The range service receives them together
        // with the model id.
        Long datatypeId = (Long)this.getValue("rangedatatype","id");
        Long versionId = (Long)this.getValue("rangeversion","id");
        Long periodId = (Long)this.getValue("rangeperiod","id");
        Long orgViewId = (Long)this.getValue("rangeorgview","id");
        Long bizModelId = (Long)this.getValue("rangebizmodel","id");
        boolean isOnlyTask = (Boolean)this.getValue("taskonly",null);
        return WorkbenchRangeDataService.getInstance().getLeftOrgDataByCondition(this.getModelId(),datatypeId,
                versionId,periodId,orgViewId,bizModelId,isOnlyTask);
    }

    /**
     * 将基础条件、任务包、下达方案id、变量值缓存
     * @param taskIdsAndAssingOrgIds 任务包和下达方案id，若为null则重新查询
     */
    private void cacheBaseCondition(Map<String, Object> taskIdsAndAssingOrgIds) {
        // Reads every range value back from the model, so it must run after the fields are set.
        // Each ID is cached as a string, so a null ID is stored as "null". The same values are
        // saved as this model's whole user selection, which initRangeType reads next time.
        Long bizModel = (Long)this.getValue("rangebizmodel","id");
        this.getPageCache().put("rangebizmodel",bizModel+"");
        Long dataType = (Long)this.getValue("rangedatatype","id");
        this.getPageCache().put("rangedatatype",dataType+"");
        Long version = (Long)this.getValue("rangeversion","id");
        this.getPageCache().put("rangeversion",version+"");
        Long period = (Long)this.getValue("rangeperiod","id");
        this.getPageCache().put("rangeperiod",period+"");
        Long orgview = (Long)this.getValue("rangeorgview","id");
        this.getPageCache().put("rangeorgview",orgview+"");
        Boolean taskOnly = (Boolean)this.getValue("taskonly",null);
        this.getPageCache().put("taskonly",String.valueOf(taskOnly));
        //缓存最新的用户选择
        Map<String,Object> userSelect = new HashMap<>(16);
        userSelect.put("rangeorgview",orgview);
        userSelect.put("rangebizmodel",bizModel);
        userSelect.put("rangeperiod",period);
        userSelect.put("rangedatatype",dataType);
        userSelect.put("rangeversion",version);
        userSelect.put("taskonly",taskOnly);
        if(userSelect.size()==6){
            UserSelectUtils.saveWholeUserSelect(getView(),getModelId().longValue(),userSelect);
        }
        //缓存任务包和下达方案
        Set<Long> taskPkgIds = new HashSet<>();
        Set<Long> assignSchemeIds = new HashSet<>();
        // A null map, or one with neither ID key, makes the range service fill the task package
        // and assign scheme IDs from the current selection. Those keys are then read from that
        // same userSelect map.
        if(taskIdsAndAssingOrgIds==null ||
                (!taskIdsAndAssingOrgIds.containsKey("tasklistids") &&
                        !taskIdsAndAssingOrgIds.containsKey("schemesassignids"))){
            WorkbenchRangeDataService.getInstance().getTaskListIdAndSchemeListId(getModelId(),userSelect);
            taskIdsAndAssingOrgIds = userSelect;
        }
        Object task = taskIdsAndAssingOrgIds.get("tasklistids");
        // Anything other than a Set, including a missing key, leaves that ID set empty.
        if(task instanceof Set<?>){
            taskPkgIds.addAll((Set<Long>) task);
        }
        Object scheme = taskIdsAndAssingOrgIds.get("schemesassignids");
        if(scheme instanceof Set<?>){
            assignSchemeIds = (Set<Long>) scheme;
        }
        //缓存变量值
        Map<String, Map<String,String>> varValueMap = WorkbenchVarDataService.getInstance().getWorkbenchVarMap(getModelId(), taskPkgIds, assignSchemeIds);
        // A null variable map means the same variable has conflicting values across packages or
        // schemes. The "var_error" flag then makes buildLeftTree clear everything and show the
        // error. A good map clears the flag and is stored as JSON, which getBaseCondition passes
        // on to opened reports.
        if(varValueMap==null){
            log.info("cache error var");
            this.getView().showErrorNotification(ResManager.loadKDString("相同期间、版本、数据类型的任务包或下达方案存在同一变量多种赋值，请检查。", "WorkbenchDataService_0", "epm-eb-business", new Object[0]));
            this.getPageCache().put("var_error","true");
        }else {
            log.info("remove error var");
            this.getPageCache().remove("var_error");
            this.getPageCache().put("variable_value", SerializationUtils.toJsonString(varValueMap));
        }
    }

    /**
     * 清除基础条件缓存
     */
    private void clearBaseCondition() {
        // Removes the cached range IDs and variable values. "model", "var_error", the current node
        // and the filters are kept.
        this.getPageCache().remove("rangebizmodel");
        this.getPageCache().remove("rangedatatype");
        this.getPageCache().remove("rangeversion");
        this.getPageCache().remove("rangeperiod");
        this.getPageCache().remove("rangeorgview");
        this.getPageCache().remove("taskonly");
        this.getPageCache().remove("variable_value");
    }

    /**
     * 获取基础条件
     * @return 基础条件 <div>key: rangebizmodel,rangedatatype,rangeversion,rangeperiod,rangeorgview,taskonly,variable_value,model,currentNodeIdCache,reportListCache,currentTabCache</div>
     */
    private Map<String,Object> getBaseCondition(){
        // Builds the custom parameters for the report form opened from the grid. Range IDs come
        // from the model fields, the variable values and current node from the page cache, and the
        // cached report list is Base64-serialized.
        Map<String,Object> map = new HashMap<>(16);
        map.put("rangebizmodel",this.getValue("rangebizmodel","id"));
        map.put("rangedatatype",this.getValue("rangedatatype","id"));
        map.put("rangeversion",this.getValue("rangeversion","id"));
        map.put("rangeperiod",this.getValue("rangeperiod","id"));
        map.put("rangeorgview",this.getValue("rangeorgview","id"));
        map.put("taskonly",this.getValue("taskonly",null));
        map.put("variable_value",this.getPageCache().get("variable_value"));
        map.put("model",this.getModelId());
        map.put("currentNodeIdCache",this.getPageCache().get("currentNodeIdCache"));
        map.put("reportListCache",SerializationUtils.serializeToBase64(WorkbenchListViewHelper.getReportEntryList(getPageCache())));
        map.put("currentTabCache",this.getPageCache().get("currentTabCache"));
        return map;
    }


    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Batches with no rows are skipped. The start index tells the helper where this batch
        // begins in the grid, so the status colours land on the right rows.
        List<RowDataEntity> rows = e.getRows();
        if (CollectionUtils.isEmpty(rows)){
            return;
        }
        WorkbenchListViewHelper.setStatusColor(this.getView(),"billlist_entity",rows,e.getStartIndex());
    }

    /**
     * 向右侧报表列表填充报表
     * @param entityId 机构id
     */
    private void loadRightEntry(Long entityId){
        // The overdue label is shown only in task-only mode, and the status counters are reset
        // before anything else. A null node id just empties the grid. Otherwise the reports are
        // queried and filled while their statuses are counted, the counts are shown, and the full
        // list is cached for tab filtering. The "all" tab is then activated and recorded as
        // current.
        boolean isOnlyTask = (Boolean)this.getValue("taskonly",null);
        this.getView().setVisible(isOnlyTask,new String[]{"lab_overdue"});
        WorkbenchListViewHelper.initStateCount(this.getView());
        if(IDUtils.isNull(entityId)){
            this.getModel().deleteEntryData("billlist_entity");
            this.getView().updateView("billlist_entity");
            return;
        }
        List<ReportEntryDto> workbenchReportList = this.queryReportList(entityId);
        //报表各种状态数量
        Map<String,Integer> statusCountMap = new HashMap<>(16);
        WorkbenchListViewHelper.fillBillListEntry(this.getModel(), this.getView(), workbenchReportList, statusCountMap);
        WorkbenchListViewHelper.updateStateCount(this.getView(),statusCountMap);
        WorkbenchCacheHelper.putReportListCache(getPageCache(),workbenchReportList);
        Tab tab = this.getControl("tabap");
        tab.activeTab("lab_all");
        this.getPageCache().put("currentTabCache","lab_all");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            return;
        }
        LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("reportname".equals(fieldName)){
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // The row is taken from the event's row index, whereas the "splitbills" branch below
            // uses the grid's focus row.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", rowIndex);
            FormShowParameter formShowParameter=new FormShowParameter();

            Map<String, Object> customParams = this.getBaseCondition();
            formShowParameter.setCustomParams(customParams);
            formShowParameter.setCustomParam("report_processid", entryRowEntity.getLong("process.id"));
            formShowParameter.setCustomParam("report_templateid", entryRowEntity.getLong("process.template.id"));
            formShowParameter.setFormId("bgm_workbench");
            //打开风格
            XKMerge.setMainNewTabPage(this.getView(),formShowParameter, this.getBizAppId());
            //获取当前tab页面
            Tab reporttab = this.getView().getControl("tabap");
            String currentTab = reporttab.getCurrentTab();
            formShowParameter.setCustomParam("filterStatus", ReportQueryStatusEnum.getNumberByKey(currentTab));
            this.getView().showForm(formShowParameter);
        }else if ("splitbills".equals(fieldName)){
            // 打开集中审批列表
            EntryGrid entryGrid = this.getControl("billlist_entity");
            int focusRow = entryGrid.getEntryState().getFocusRow();
            Object processObj = this.getModel().getValue("process",focusRow);
            // processId stays 0 when the focused row holds no process record. Without a linked
            // main approve bill, nothing is opened.
            long processId = 0L;
            if (processObj instanceof DynamicObject){
                processId = ((DynamicObject) processObj).getLong("id");
            }
            Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
            if (IDUtils.isNull(billId)){
                return;
            }
            Map<Long,Long> approveMap = new HashMap<>(16);
            approveMap.put(processId,billId);
            CentralOptimization.getInstance().openCentralApproveList(this.getView(),this.getModelId(),approveMap,this.getPluginName(),true);
        }
    }

    /**
     * 获取报表集合
     * @param entityId 当前选中的节点id
     * @return 报表集合
     */
    private List<ReportEntryDto> queryReportList(Long entityId){
        // Sends the model id, period, version, data type, clicked node, org view and task-only
        // flag, plus the combined filter built from the cache, to the list data service.
        Long datatypeId = (Long)this.getValue("rangedatatype","id");
        Long versionId = (Long)this.getValue("rangeversion","id");
        Long periodId = (Long)this.getValue("rangeperiod","id");
        Long orgViewId = (Long)this.getValue("rangeorgview","id");
        boolean isOnlyTask = (Boolean)this.getValue("taskonly",null);
        QFilter qFilters = filterReportProcessListByFilter();
        return WorkbenchListDataService.getInstance().getWorkbenchReportList(this.getModelId(),
                periodId,versionId,datatypeId,entityId,orgViewId,isOnlyTask,qFilters);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        String currentTabCache = this.getPageCache().get("currentTabCache");
        if(tabKey.equals(currentTabCache)){
            return;
        }
        this.filterRightEntry(tabKey);
        this.getPageCache().put("currentTabCache",tabKey);
    }

    /**
     * 在报表集合中过滤并填充右侧表
     * @param tabKey 要过滤的状态
     */
    private void filterRightEntry(String tabKey) {
        // Filters the cached list in memory by the status number mapped from the tab key; the ALL
        // status keeps the whole list. For example, a tab whose status number is S keeps only the
        // rows whose status equals S. A null count map leaves the status counters as they were.
        List<ReportEntryDto> reportList = WorkbenchCacheHelper.getReportListCache(getPageCache());
        String reportStatus = ReportQueryStatusEnum.getNumberByKey(tabKey);
        if(!ReportQueryStatusEnum.ALL.getNumber().equals(reportStatus) && CollectionUtils.isNotEmpty(reportList)){
            reportList = reportList.stream()
                    .filter(reportEntryDto -> reportEntryDto.getStatus().equals(reportStatus))
                    .collect(Collectors.toList());
        }
        WorkbenchListViewHelper.fillBillListEntry(this.getModel(), this.getView(), reportList, null);
    }

    /**
     * 描述：将快速过滤条件转换为模糊匹配的过滤条件集合
     *
     * @param fastQFilters 快速过滤条件
     * @return 每个快速过滤条件对应的过滤条件集合
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        // Builds one inner list per fast filter. A string value is split at its first "#" into a
        // comma-separated property list and the search text, and the text is split further on the
        // backspace character. Each property gets one "like" filter for each term. For example,
        // "name,number#ab" + backspace + "cd" gives four filters: name like ab, name like cd,
        // number like ab, number like cd. Collection values pass through unchanged, and other
        // values produce an empty inner list.
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            Object fastFilterVal = fastQFilter.getValue();
            if (fastFilterVal instanceof String) {
                String valueStr = (String) fastQFilter.getValue();
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)) {
                    String property = valueStr.substring(0, valueStr.indexOf("#"));
                    String value = valueStr.substring(valueStr.indexOf("#") + 1);
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "like", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "like", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "like", value);
                            filters.add(qFilter);
                        }
                    }
                }
            } else if (fastFilterVal instanceof Collection) {
                filters.add(fastQFilter);
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    /**
     * 描述：加载数据时，通过过滤器过滤数据
     *
     * @return QFilter
     */
    private QFilter filterReportProcessListByFilter() {
        // Builds three parts and joins them with AND: the scheme filters AND-ed together, the
        // fast-filter groups each OR-ed inside and AND-ed across, and the default scheme filter.
        // The result is null when none of the parts exists.
        QFilter qFilter = null;
        String qFilterStr = getPageCache().get("qFilters");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(qFilterStr)) {
            List<QFilter> qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
            for (QFilter filter : qFilters) {
                if (qFilter == null) {
                    qFilter = filter;
                } else {
                    qFilter.and(filter);
                }
            }
        }

        QFilter fastQFilter = null;
        String fastFilterStr = getPageCache().get("fastFilters");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fastFilterStr)) {
            List<List<QFilter>> fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);
            for (List<QFilter> fastFilter : fastFilters) {
                QFilter qFilter1 = null;
                for (QFilter filter : fastFilter) {
                    String cp = filter.getCP();
                    if (org.apache.commons.lang3.StringUtils.equals("like", cp)) {
                        // Wildcards are added here, not in translateFastFilter, and the filter is
                        // changed in place. For example, the term a_b becomes %a\_b% after
                        // escaping.
                        filter.__setValue("%" + escape(filter.getValue() + "") + "%");
                    }
                    if (qFilter1 == null) {
                        qFilter1 = filter;
                    } else {
                        qFilter1.or(filter);
                    }
                }
                if (fastQFilter == null) {
                    fastQFilter = qFilter1;
                } else {
                    fastQFilter.and(qFilter1);
                }
            }

        }

        //查询方案设置了默认方案
        String needDefaultQuery = getPageCache().get("needDefaultQuery");
        QFilter defaultFilter = null;
        // The first default scheme of the report process form applies only while
        // "needDefaultQuery" is unset, that is, until the first search click sets it.
        if (org.apache.commons.lang3.StringUtils.isEmpty(needDefaultQuery)) {
            List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_reportprocess");
            Optional<FilterScheme> first = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
            if (first.isPresent()) {
                defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_reportprocess", null);
            }
        }

        // The first non-null part becomes the base and the others are AND-ed onto it, in the order
        // scheme, fast, default.
        if (qFilter != null) {
            if (fastQFilter != null) {
                qFilter.and(fastQFilter);
            }
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (fastQFilter != null) {
            qFilter = fastQFilter;
            if (defaultFilter != null) {
                qFilter.and(defaultFilter);
            }
        } else if (defaultFilter != null) {
            qFilter = defaultFilter;
        }
        return qFilter;

    }

    /**
     * 描述：转义模糊查询中的特殊字符
     *
     * @param content
     * @return java.lang.String
     */
    private String escape(String content) {
        // Null or blank input is returned unchanged. Backslashes are doubled first so that the
        // backslashes added afterwards are not doubled too. Then "_", "%" and the single quote
        // each get a leading backslash. For example, 50%_' becomes 50\%\_\'.
        if (content == null || content.trim().isEmpty()) {
            return content;
        }

        content = content.replaceAll("\\\\", "\\\\\\\\");
        content = content.replaceAll("_", "\\\\_");
        content = content.replaceAll("%", "\\\\%");
        content = content.replaceAll("\'", "\\\\\'");
        return content;

    }

    /**
     * Reloads only the grid for the cached node; the tree and the cached range stay as they are.
     */
    private void refreshReportList(){
        String nodeId = getPageCache().get("currentNodeIdCache");
        this.loadRightEntry(IDUtils.toLong(nodeId));
    }

}
