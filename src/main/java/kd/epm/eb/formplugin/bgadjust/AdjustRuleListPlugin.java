/*
 * Runs a list of bgm_adjustrule bills scoped to one model. filterContainerInit fills the model
 * filter combo from epm_model, caches the items as Base64 in the page cache and chooses a current
 * model id. That id is held under KEY_MODEL_ID and changed on search. getModelId reads it for new
 * bills, admin-mode checks and the budget-form dialog. Toolbar buttons save a new rulestate on the
 * selected rules and write an operation log. Delete and edit first query t_eb_adjustbill to see
 * whether a rule is referenced. setFilter returns no rows when no model condition is merged.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustRuleListPlugin extends AbstractListPlugin {

    /**
     * 禁用按钮
     */
    private static final String BTN_DISABLE = "btn_disable";

    /**
     * 启用按钮
     */
    private static final String BTN_ENABLE = "btn_enable";

    /**
     * 删除操作类型
     */
    private static final String OP_TYPE_DELETE = "delete";

    /**
     * 预算表单规则
     */
    private static final String BTN_BUDGETFORM = "btn_budgetform";

    /**
     * pagecache模型数据
     */
    private static final String MODEL_CACHE = "MODEL_CACHE";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar so its button keys reach both beforeItemClick and itemClick.
        this.addItemClickListeners("_toolbar_");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Finds the common filter column bound to model.name. When the page has none, the method
        // returns here and KEY_MODEL_ID is not set by it.
        List<FilterColumn> filterColumnList = commonFilterColumns.stream().filter(e -> "model.name".equals(e.getFieldName())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(filterColumnList)) {
            return;
        }
        CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumnList.get(0);
        ControlFilters controlFilters = commonFilterColumn.getContext().getControlFilters();
        if (controlFilters != null) {
            // The first value of a model.id control filter becomes the current model. Because
            // KEY_MODEL_ID is then already set, the defaulting block further down is skipped.
            List<Object> modelFilterList = controlFilters.getFilter("model.id");
            if (CollectionUtils.isNotEmpty(modelFilterList)) {
                String modelIdStr = modelFilterList.get(0).toString();
                if (StringUtils.isNotEmpty(modelIdStr)) {
                    getPageCache().put("KEY_MODEL_ID", modelIdStr);
                }
            }
        }
        List<ComboItem> modelList;
        // A cached combo list is reused. Only the first init of a page queries epm_model and runs
        // adaptBgrp.
        if (getPageCache().get(MODEL_CACHE) != null) {
            modelList = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(getPageCache().get(MODEL_CACHE));
        } else {
            // Runs before the model query so app_special is already on the show parameter when
            // ModelUtil.getModelFilter(getView()) is called.
            adaptBgrp();
            List<QFilter> modelQFilters = new ArrayList<>(16);
            modelQFilters.addAll(ModelUtil.getModelFilter(getView()));
            DynamicObjectCollection col = QueryServiceHelper.query("model", "epm_model", "id,name", modelQFilters.toArray(new QFilter[0]), null);
            commonFilterColumn.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
            modelList = comboItems;
            getPageCache().put(MODEL_CACHE, SerializationUtils.serializeToBase64(modelList));
        }

        // An empty model list stops the page with a business exception instead of showing a filter
        // with no choices.
        if (modelList == null || modelList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前无任何体系。", "AdjustRuleListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        commonFilterColumn.setComboItems(modelList);
        // The first model is the default. When KEY_MODEL_ID was already cached, the default stays
        // the first item rather than that id.
        commonFilterColumn.setDefaultValue(modelList.get(0).getValue());
        if (getPageCache().get("KEY_MODEL_ID") == null) {
            // With no cached id, a model id from UserSelectUtil is used for both the default and
            // KEY_MODEL_ID. Otherwise the first combo value is cached.
            Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
            if (IDUtils.isNotNull(modelId)) {
                commonFilterColumn.setDefaultValue(modelId.toString());
                getPageCache().put("KEY_MODEL_ID", modelId.toString());
            } else {
                getPageCache().put("KEY_MODEL_ID", modelList.get(0).getValue());
            }
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // The model column acts as the main-org filter, so the first selected main-org id is read
        // as the model id.
        Long modelId = args.getSearchClickEvent().getSelectMainOrgIds().get(0);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AdjustRuleListPlugin_2", "epm-eb-formplugin", new Object[0]));
        } else {
            // Stores the choice through UserSelectUtil and refreshes KEY_MODEL_ID, so later
            // getModelId calls use the new model.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }

    }

    /**
     * 设置列表过滤条件
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs first and may add a model, bizmodel and billtype condition to the event's QFilters.
        setFilterForPrint(e);
        boolean hasModel = false;
        final List<QFilter> filters = e.getMergeQFilters();
        // Only the leading property of each merged QFilter is compared. The loop stops at the
        // first one equal to model.
        for (final QFilter filter : filters) {
            if (filter != null && filter.getProperty().equals("model")) {
                hasModel = true;
                break;
            }
        }
        if (!hasModel) {
            //如果没有体系，就查询不出任何记录
            e.getQFilters().add(new QFilter("model", "=", 0L));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 打开新增单据的时候，获取当前的体系Id
        BillShowParameter showParameter = e.getParameter();
        // For a new bill, getModelId returns 0 when no model is cached. The form then is not
        // opened.
        if (showParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            long modelId = getModelId();
            if (modelId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "AdjustRuleListPlugin_2", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                // The bill form gets the current model id and isUsed=false as custom params.
                showParameter.setCustomParam("model", getModelId());
                //新增的规则尚未被使用
                showParameter.setCustomParam("isUsed", false);
            }
        } else if (showParameter.getStatus().equals(OperationStatus.EDIT)) {
            // On edit, the single primary key is checked against adjust bills, and the result is
            // passed to the form as isUsed. Other statuses get no isUsed param.
            Long pkId = (Long) showParameter.getPkId();
            //判断是否被使用，
            Set<Long> pkIds = new HashSet<Long>(1);
            pkIds.add(pkId);
            boolean isUsed = isAdjustRuleUsed(pkIds);
            showParameter.setCustomParam("isUsed", isUsed);
        }
    }

    /**
     * 获取当前的体系Id
     *
     * @return modelId
     */
    @Override
    public Long getModelId() {
        // Returns 0L when the key is missing or empty. For example "1234" becomes 1234L.
        // Long.valueOf throws NumberFormatException on text that is not a number.
        String strModelId = getPageCache().get("KEY_MODEL_ID");
        Long modelId = 0L;
        if (StringUtils.isNotEmpty(strModelId)) {
            modelId = Long.valueOf(strModelId);
        }
        return modelId;
    }

    /**
     * 单据列表点击事件
     *
     * @param evt <B>ItemClickEvent</B>
     *            the event of item click
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String operationKey = evt.getItemKey();
        switch (operationKey) {
            // 禁用
            case BTN_DISABLE:
                updateRuleState("0");
                break;
            // 启用
            case BTN_ENABLE:
                updateRuleState("1");
                break;
            // Opens the budget-form rule dialog for the current model.
            case BTN_BUDGETFORM:
                setBudgetFormRule();
                break;
            default:
                break;
        }

    }

    /**
     * 更改状态
     *
     * @param value 状态标识
     */
    private void updateRuleState(String value) {
        // Loads every selected row by primary key with the full bgm_adjustrule type, so the save
        // writes complete objects.
        BillList billList = this.getControl("billlistap");
        final Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray, BusinessDataServiceHelper.newDynamicObject("bgm_adjustrule").getDynamicObjectType());
        StringBuilder billNos = new StringBuilder();
        for (DynamicObject billObj : bills) {
            // Sets the new state and collects bill numbers. For example A and B build "A;B;", and
            // the trailing separator is removed below to give "A;B".
            billObj.set("rulestate", value);
            billNos.append(billObj.getString("billno")).append(";");
        }
        // Guards against an empty selection, which leaves billNos empty with nothing to trim.
        if (billNos.length() > 0) {
            billNos.deleteCharAt(billNos.length() - 1);
        }
        // Saving happens before the refresh so the list shows the new state. Clearing the
        // selection drops the keys just acted on.
        SaveServiceHelper.save(bills);
        billList.clearSelection();
        billList.refresh();

        String opKey;
        MultiLangEnumBridge opNameBridge;
        MultiLangEnumBridge opDescBridge;
        // "0" is logged as disable. Any other value is logged as enable.
        if ("0".equals(value)) {
            opKey = "disable";
            opNameBridge = new MultiLangEnumBridge("禁用", "AdjustRuleListPlugin_4", "epm-eb-formplugin");
            opDescBridge = new MultiLangEnumBridge("调整规则：%1$s已禁用。", "AdjustRuleListPlugin_6", "epm-eb-formplugin");
        } else {
            opKey = "enable";
            opNameBridge = new MultiLangEnumBridge("启用", "AdjustRuleListPlugin_5", "epm-eb-formplugin");
            opDescBridge = new MultiLangEnumBridge("调整规则：%1$s已启用。", "AdjustRuleListPlugin_7", "epm-eb-formplugin");
        }
        // The joined bill numbers fill the %1$s slot of the log description.
        OperationLogUtil.log(getBizAppId(), "bgm_adjustrule", "", opKey, opNameBridge, opDescBridge, new String[]{billNos.toString()});
    }

    /**
     * 单据列表操作事件
     *
     * @param args <B>BeforeDoOperationEventArgs</B>
     *             event of before operation,args is BeforeDoOperationEventArgs.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String opType = ((FormOperate) args.getSource()).getType();
        final ListSelectedRowCollection rows = args.getListSelectedData();
        // Only the delete operation is checked. Null rows are skipped, and duplicate keys collapse
        // in the set.
        if (OP_TYPE_DELETE.equals(opType)) {
            Set<Long> pkIds = new HashSet<Long>(rows.size());
            for (ListSelectedRow selectedRow : rows) {
                if (selectedRow != null){
                    Long pkId = (Long)selectedRow.getPrimaryKeyValue();
                    pkIds.add(pkId);
                }
            }
            //判断是否被使用，如果被使用，就不允许被删除
            if (isAdjustRuleUsed(pkIds)) {
                this.getView().showErrorNotification(ResManager.loadKDString("选中的规则中包含已被引用的调整规则，不允许删除。", "AdjustRuleListPlugin_3", "epm-eb-formplugin", new Object[0]));
                // Cancelling stops the whole delete, including rules that are not referenced.
                args.setCancel(true);
            }
        }
    }

    private boolean isAdjustRuleUsed(Set<Long> pkIds) {
        // One placeholder is added per id, then the trailing comma becomes ')'. For example three
        // ids give "in(?,?,?)".
        StringBuilder countSql = new StringBuilder("select count(1) count from t_eb_adjustbill where fadjustrule in(");
        for (int i = 0; i < pkIds.size(); i++) {
            countSql.append('?').append(',');
        }
        countSql.setCharAt(countSql.length() - 1, ')');
        int count = 0;
        // The ids are bound in the set's iteration order against the epm route. Try-with-resources
        // closes the DataSet.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isAdjustRuleUsed", DBRoute.of("epm"), countSql.toString(), pkIds.toArray())) {
            // count(1) returns a single row, so count ends as that row's value.
            while (ds != null && ds.hasNext()) {
                Row r = ds.next();
                count = r.getInteger("count");
            }
        }
        return count > 0;
    }

    /**
     * 获取列表列信息
     *
     * @param args <B>BeforeCreateListColumnsArgs</B> the event of create list
     *             column.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //新版表单下去掉bizmodel.name列的显示
        if(isNewEbForm()){
            List<IListColumn> listColumns = args.getListColumns();

            // Keeps every column except bizmodel.name, in the original order.
            List<IListColumn> collect = listColumns.stream().filter(e -> !"bizmodel.name".equals(e.getListFieldKey())).collect(Collectors.toList());
            args.setListColumns(collect);
        }
    }

    /**
     * beforeItemClick
     *
     * @param evt <B>BeforeItemClickEvent</B> the event of before item click
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("btn_exit"));
    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs evt) {
        //判断管理模式下不能进表样
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
            // Cancels and returns before super, so the default hyperlink action does not run in
            // admin mode.
            evt.setCancel(true);
            return;
        }
        super.billListHyperLinkClick(evt);
    }

    /**
     * BGRP应用下未传入app_special参数时，补充该参数
     */
    private void adaptBgrp() {
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        final Object specialApp = view.getFormShowParameter().getCustomParam("app_special");
        // Acts only under the BGRP app when no app_special param was passed.
        if(ApplicationTypeEnum.BGRP.getAppnum().equals(appId) && specialApp == null){
            view.getFormShowParameter().setCustomParam("app_special", ApplicationTypeEnum.BGRP.getAppnum());
            // Caches the changed show parameter so the added app_special stays for later requests
            // of this view.
            view.cacheFormShowParameter();
        }
    }

    /**
     * 按当前体系打开按表增行设置表单
     */
    protected void setBudgetFormRule() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_adjustrule_budgetform");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        // The callback id must match the one checked in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_budget_form_rule"));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("callback_budget_form_rule".equals(actionId)) {
            Object returnData = event.getReturnData();
            // Only a return value whose text is "success" logs and notifies. A cancelled or other
            // close is ignored.
            if(returnData != null && "success".equals(returnData.toString())){
                MultiLangEnumBridge opName = new MultiLangEnumBridge("按表增行设置", "AdjustRuleEditPlugin_15", "epm-eb-formplugin");
                // The model name comes from the model cache and fills %1$s of the log text.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                String modelName = modelCacheHelper.getModelobj().getName();
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("体系%1$s按表增行设置成功。", "AdjustRuleEditPlugin_16", "epm-eb-formplugin");
                //操作日志
                writeLog("update", opName, opDescription, new String[] {modelName});
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustRuleEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    private void setFilterForPrint(SetFilterEvent evt) {
        // 按上三层父界面缓存的体系、业务模型及单据类型过滤

        try {
            // Takes the view three parents up. It is null when the chain is shorter, and then no
            // filter is added.
            IFormView targetView = findTargetView(3);
            if (targetView == null) {
                return;
            }

            String billType = (String) targetView.getFormShowParameter().getCustomParam("formType");
            IPageCache pageCache = targetView.getService(IPageCache.class);
            String modelIdCache = pageCache.get("KEY_MODEL_ID");
            String bizModelIdCache = pageCache.get("KEY_BUSMODEL_ID");
            // All three of formType, KEY_MODEL_ID and KEY_BUSMODEL_ID must be present, otherwise
            // the list is left unfiltered here.
            if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(modelIdCache) || StringUtils.isEmpty(bizModelIdCache)) {
                return;
            }
            QFilter filter = new QFilter("model", "=", IDUtils.toLong(modelIdCache));
            filter.and("bizmodel", "=", IDUtils.toLong(bizModelIdCache));
            // Accepts billtype "0" plus the parent's form type. For example formType "2" gives
            // billtype in ("0","2").
            filter.and("billtype", "in", new String[]{"0", billType});
            evt.getQFilters().add(filter);
        } catch (Exception ex) {
            // Any failure is only logged, and the list loads without this condition.
            loggerv.error(ex.getMessage());
        }
    }

    private IFormView findTargetView(int levels) {
        IFormView view = this.getView();
        // With levels 3 the walk is view, parent, grandparent, great-grandparent. It returns null
        // as soon as a link is missing.
        for (int i = 0; i < levels; i++) {
            if (view == null) {
                return null;
            }
            view = view.getParentView();
        }
        return view;
    }
}
