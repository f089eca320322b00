/*
 * Drives the edit form of a budget adjustment or transfer bill. A visible grid (entryentity) holds
 * one row per dimension combination, with numbered period-group columns such as adjbudgetdataN,
 * adjadjustdataN and adjfinaldataN. A hidden entry (adjdetailentity) stores the same data as one
 * record per row and period, keyed by an ordersign of the form row:period. Opening a bill fills
 * missing hidden records and back-fills the grid; save, submit, export and import flatten the grid
 * back through changeDataB4SaveData. propertyChanged is the hub for edits: dimension changes clear
 * budget figures and refetch them through the abstract changeBudgetDataForRow, and adjust or final
 * edits keep final = budget + adjust. Shared state lives in the page cache as Base64-serialized
 * objects (completed row indices, per-row dimension strings, selected periods, and a period-id to
 * row to adjust-amount map), plus string flags that stop programmatic writes from re-entering the
 * change handlers.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.epm.eb.business.adjust.AdjustBillValidator;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.business.adjust.validator.IAdjustValidatorSource;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;
import kd.epm.eb.formplugin.custominterface.EpmCustomInterface;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public abstract class BaseEbAdjustBillEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener,
        HyperLinkClickListener, IAdjustValidatorSource {
    protected static final Log log = LogFactory.getLog(BaseEbAdjustBillEditPlugin.class);
    /**
     * Toolbar item key that itemClick routes to openBudgetForm, which does nothing here.
     * changeItemStatusByFormType enables it together with the row buttons for draft or rejected
     * bills, and disables it for submitted, auditing, passed or discarded ones.
     */
    protected static final String BTN_ADDROW_FORM = "btn_addrow_form";
    /**
     * Sentinel returned by checkRowDimsRepetitive when a row's account id is set but no account
     * member is found in the model cache. -1 means no duplicate and a value of 0 or more is the
     * index of the duplicated row, so callers must test for this value before treating the result
     * as a row number.
     */
    private static final int ACCOUNT_MEMBER_NULL = -2;
    private static final String BTN_SUBMIT = "btn_submit";
    /**
     * Toolbar key for the project import dialog. itemClick passes it to openAdjustCollect, and the
     * draft branch of changeItemStatusByFormType disables it again when a non-expense bill has an
     * adjustment rule selected.
     */
    private static final String PROJECT_IMPORT = "projectimport";
    /**
     * Export counterpart of the project import key. openAdjustCollect builds the row list only for
     * this key and, when no list is passed, throws unless every grid row carries the required
     * dimensions.
     */
    public static final String PROJECT_EXPORT = "projectexport";
    /**
     * Hidden entry rebuilt by changeDataB4SaveData with one record per grid row and selected
     * period. Its fields use the bare dimension keys without the adj prefix, plus an ordersign
     * value such as 0:2.
     */
    protected static final String ADJ_DETAIL_ENTITY = "adjdetailentity";
    //调整明细实体行
    protected static final String ENTRY_ENTITY = "entryentity";
    /**
     * Grid toolbar import; itemClick runs entryImport only after verifyPeriod confirms that at
     * least one period is selected.
     */
    private static final String ENTRY_IMPORT = "btn_import";
    private static final String ENTRY_EXPORT = "btn_export";
    //周期信息缓存
    private static final String PERIODS_INFO_CACHE = "periodsInfoCache";
    //调整实体自定义维度缓存
    protected static final String CUSTOM_DIMS_INFO_CACHE = "customDimsInfoCache";
    //是否响应数据变更缓存
    protected static final String NEED_RESPONSE_THE_CHANGED_CACHE = "needResponseTheChangedCache";
    //调整明细行行变更缓存
    private static final String ROW_NUM_CHANGE_CACHE = "rowNumChangedCache";
    //完整明细行维度成员缓存
    protected static final String COMPLETED_ROW_DIMS_CACHE = "completedRowDimsCache";
    //调整实体行维度字段Key
    protected List<String> entryEntityKeys;
    //周期组字段Key字符串
    protected String[] periodGroupKeys;
    //周期字段Key字符串
    protected String periodKey;
    //调整序号Key,用于存储隐藏字段的序号值,存储格式为:调整明细行的顺序号+周期顺序号
    private static final String ORDER_SIGN_KEY = "ordersign";
    //调整校验Key
    private static final String ADJUST_CHECK = "adjustcheck";
    //是否显示预算可用余额缓存Key
    protected static final String IS_SHOW_BUDGET_BALANCE = "isShowBudgetBalance";
    //是否显示额度余额缓存Key
    protected static final String IS_SHOW_LIMIT_BALANCE = "isShowLimitBalance";
    //是否存在控制维度Key
    protected static final String IS_EXIST_CONTROL_DIM = "isExistControlDim";

    /**
     * Nesting counter behind needUpdateView. setNeedUpdateView(false) adds one and
     * setNeedUpdateView(true) subtracts one, so updates count as allowed again only once every
     * disabling call has been matched. It is an instance field, not page-cache state.
     */
    protected int needUpdateViewCount = 0;
    /**
     * Same counting scheme for needChangeProperty. It is raised while the plugin writes a rejected
     * value back, so the resulting nested propertyChanged call returns early instead of validating
     * again.
     */
    private int needChangePropertyCount = 0;
    /**
     * Set in beforeItemClick to whether the clicked item is btn_copy; it is protected, so
     * subclasses can read it after the click.
     */
    protected boolean isCopy;


    /**
     * Decides the expense-budget layout from the view and the current model id. The result selects
     * multperiod/period versus budgetperiods/budgetperiod, hides metric and change type, and skips
     * several non-expense steps such as dataset checks on account changes and row sums.
     */
    public boolean isExpenseBudget() {
        return AdjustUtil.isEB(getView(), getModelId());
    }

    {
        // Instance initializer that gives the key lists default values before any form event runs.
        // afterCopyData, afterLoadData, beforeDoOperation and updateEntryShowAfterImport later
        // overwrite them according to whether the model is an EB model.
        entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
        periodGroupKeys = AbstractAdjustValidator.getPeriodGroupKeys(false);
        periodKey = "period";
    }

    /**
     * Called at the end of create, copy, load and bind handling, after the header and grid are
     * populated, so implementations can base F7 visibility on current values.
     */
    public abstract void setF7Visible();

    /**
     * After a copy, the bill becomes a new draft owned by the current user. Key lists are chosen
     * by model type and defaults reset the bill number and status. Period columns are rebuilt
     * without clearing row periods, budget data is refetched and final values are recomputed
     * before the adjust cache is rebuilt from the copied amounts.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        //维度与变量初始化
        if (AdjustUtil.isEBModel(getModelId())) {
            this.entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
            this.periodGroupKeys = AbstractAdjustValidator.getPeriodGroupKeys(true);
            this.periodKey = "period";
        } else {
            this.entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
            this.periodGroupKeys = AbstractAdjustValidator.getPeriodGroupKeys(false);
            this.periodKey = "budgetperiod";
        }
        //缓存自定义维度信息
        cacheCustomDimJson();
        //当前用户信息
        setDefaultData();
        // The source bill's applier arrives as a custom parameter. Position, department and
        // company are reloaded only when the copier is a different user, because setDefaultData
        // has just made the current user the applier.
        String sourceApplier = (String)getView().getFormShowParameter().getCustomParam("applier");
        if(!getUserId().equals(IDUtils.toLong(sourceApplier))){
            updateUserInfoObject();
        }
        updateUserInfoShow();
        // false keeps the period values copied into each row; only headers, column visibility and
        // the period cache are refreshed.
        adjustPeriodGroup(false);
        backFillData(false);
        // Refetches budget data for every completed row; setFinalData then uses those values for
        // final = budget + adjust.
        changeBudgetData(-1);
        setFinalData();
        checkAllAdjDataStyle();
        setF7Visible();
        // Leaves change responses switched off after the copy; the flag stays false until
        // something such as afterBindData or clearAdjDataWhenDimChanged sets it to true.
        setResponseTheChanged(false);
        // Captures the copied adjust amounts by period id, so later period changes can restore
        // them through backAdjustData.
        cachePeriodAdjustDataMap();
        // Hook, empty here, for subclasses that must adjust budget periods on a copied bill.
        setBudgetPeriodsForCopy();
    }

    /**
     * Rebuilds the whole periodAdjustCache from the grid. Column j corresponds to the j-th
     * selected period, so amounts are keyed by that period's base-data id rather than by column
     * number, and only non-zero amounts are kept. Example: with periods [P1, P2] and 50 in
     * adjadjustdata2 of row 0, the cache becomes {id(P2): {0: 50}}. It returns at once while a
     * period-change handler has set needUpdateAdjustCache, so the old amounts survive the column
     * reset.
     */
    protected void cachePeriodAdjustDataMap() {
         /*
        存储周期对应调整数据Map
        存储结构：Map<期间ID,Map<明细行索引,调整数>>（Map<期间ID,Map<RowNum,amount>>）
         */
        String needUpdateAdjustCache = this.getPageCache().get("needUpdateAdjustCache");
        if (StringUtils.isNotEmpty(needUpdateAdjustCache)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection periodList = dataEntity.getDynamicObjectCollection(this.getPeriodNameForHead());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Map<Long, Map<Integer, BigDecimal>> periodAdjustCacheMap = new HashMap<>(16);
        for (int j = 1; j <= periodList.size(); j++) {
            DynamicObject period = periodList.get(j - 1);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject rowObject = entryEntity.get(i);
                BigDecimal adjustData = rowObject.getBigDecimal("adjadjustdata" + j);
                if (adjustData.compareTo(
                        BigDecimal.ZERO) != 0) {
                    // The inner row map is created the first time a period has a non-zero amount,
                    // so periods holding only zeros get no entry.
                    Map<Integer, BigDecimal> rowData = periodAdjustCacheMap.computeIfAbsent(period.getLong("fbasedataid_id"), (v) -> new HashMap<>(16));
                    rowData.put(i, adjustData);
                }
            }
        }
        // Overwrites the previous cache entirely, so rows or periods that no longer exist are
        // dropped from it.
        this.getPageCache().put("periodAdjustCache", SerializationUtils.serializeToBase64(periodAdjustCacheMap));
    }


    /**
     * Recomputes adjfinaldataN = adjbudgetdataN + adjadjustdataN for every row and selected period
     * column; for example, budget 100 and adjust -20 give 80. With no periods selected it returns
     * without touching the grid.
     */
    private void setFinalData(){
        IDataModel dataModel = this.getModel();
        int periodSize = ((DynamicObjectCollection)dataModel.getValue(this.getPeriodNameForHead())).size();
        if (periodSize == 0){
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 1; i <= periodSize; i++) {
            for (int j = 0; j < entryEntity.size(); j++) {
                BigDecimal budgetData = (BigDecimal)dataModel.getValue("adjbudgetdata"+i,j);
                BigDecimal adjustData = (BigDecimal) dataModel.getValue("adjadjustdata"+i, j);
                dataModel.setValue("adjfinaldata" + i,budgetData.add(adjustData), j);
            }
        }
    }

    /**
     * Order matters here. addModel must fill the model field first, because getModelId reads that
     * field, and isExpenseBudget and the parameter lookups in setDefaultData depend on getModelId.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        addModel();
        this.cacheCustomDimJson();
        this.setDefaultData();
        //使用当前用户作为申请人,并填充赋值其他字段【岗位、部门、公司】信息
        updateUserInfoObject();
        updateUserInfoShow();
        // Prefills year, currency and periods from the user's latest bill of the same model and
        // type, then builds the period columns.
        setUserSelect();
        setAdjustRuleMember(getModelId());
        setF7Visible();
        //初始化自定义维度属性名
        buildCustomDimInfo(-1);
    }

    /**
     * Hides the approval panel on the right of splitcontainerap for unsaved bills, which have no
     * id. For saved bills opened from an app listed in wfApps, the panel is hidden unless the
     * parent page is wf_openbills. Otherwise it is hidden when the workflow has no approval
     * records for the bill.
     */
    private void setWorkFlowVisible() {
        // 初始化流程
        SplitContainer splitcontainerap = getControl("splitcontainerap");
        Long billId = IDUtils.toLong(getModel().getValue("id"));
        if (IDUtils.isNull(billId)) {
            splitcontainerap.hidePanel(SplitDirection.right, true);
        } else {
            String appId = this.getView().getFormShowParameter().getAppId();
            if (wfApps.contains(appId)) {
                IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                if (parentView != null && !"wf_openbills".equals(parentView.getEntityId())) {
                    splitcontainerap.hidePanel(SplitDirection.right, true);
                }
            } else {
                List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(String.valueOf(billId));
                if (CollectionUtils.isEmpty(allApprovalRecord)) {
                    splitcontainerap.hidePanel(SplitDirection.right, true);
                }
            }
        }
    }

    /**
     * Copies the model and business model passed by the opener into the header before anything
     * reads them, then lets subclasses choose default data type and change type members for that
     * model.
     */
    private void addModel(){
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
        if (modelId !=null){
            this.getModel().setValue("model",modelId);
        }
        Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizmodel");
        if (bizModelId != null) {
            this.getModel().setValue("bizmodel", bizModelId);
        }
        // Uses the raw parameter rather than getModelId, so the defaults come from the opener's
        // model value.
        this.setDefDataTypeMember(IDUtils.toLong(modelId));
        this.setDefChangeTypeMember(IDUtils.toLong(modelId));
    }

    /**
     * Hook, empty here, called after the user prefill when a new bill is created.
     */
    public void setAdjustRuleMember(Long modelId) {}

    public void setBudgetPeriodsForCopy(){}

    /**
     * Resets the header for a new or copied bill: the current user becomes applier, the bill
     * number is cleared, status goes to draft A and the apply date to now. It then caches whether
     * budget and limit balances are shown, stored as the strings true or false that
     * adjustPeriodGroup parses.
     */
    public void setDefaultData() {
        //当前用户作为申请人
        Long userId = UserUtils.getUserId();
        IDataModel dataModel = this.getModel();
        dataModel.setValue("applier", userId);
        dataModel.setValue("billno", null);
        dataModel.setValue("billstatus", "A");
        dataModel.setValue("applydate", TimeServiceHelper.now());

        //查询变量与缓存
        boolean isEbParam = this.isExpenseBudget() || AdjustUtil.isBGModel(this.getModelId());
        // isEbParam is true for expense-budget views and for BG models; both display settings are
        // looked up per model and form type.
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(getModelId(), this.getFormType(), isEbParam);
        this.getPageCache().put(IS_SHOW_BUDGET_BALANCE, isShowBudgetBalance ? "true" : "false");
        boolean isShowLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(getModelId(), this.getFormType(), isEbParam);
        this.getPageCache().put(IS_SHOW_LIMIT_BALANCE, isShowLimitBalance ? "true" : "false");
        //非费用预算时缓存是否存在控制维度
        if ((isShowBudgetBalance || isShowLimitBalance)
                && !isExpenseBudget()) {
            // Control dimensions are looked up only for non-expense bills that show a balance
            // column. Otherwise isExistControlDim stays unset, and Boolean.parseBoolean reads it
            // as false.
            putControlDimCache();
        }
    }

    /**
     * 设置默认数据类型成员
     *
     * @param modelId 模型ID
     */
    public abstract void setDefDataTypeMember(Long modelId);

    /**
     * 设置默认变更类型成员
     *
     * @param modelId 模型ID
     */
    public abstract void setDefChangeTypeMember(Long modelId);

    /**
     * Runs after data is bound to controls. Change responses are switched off while completed rows
     * are recomputed and buttons are set, so those writes do not trigger recalculation. They are
     * switched on again before custom dimensions, the workflow panel and sums are refreshed.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 和页面数据绑定后,对页面的数据进行判断,保证用户编辑时页面展示正确。
        super.afterBindData(e);
        LogStats stats = new LogStats("adjustBill-afterBindData-log:");
        stats.addInfo("adjustBill-afterBindData-start.");
        setResponseTheChanged(false);
        //校验分录行完整并设置明细行完整状态缓存
        checkRowsCompleted(ENTRY_ENTITY);
        stats.add("checkRowsCompleted end.");
        //根据单据状态改变按钮等控件的状态
        changeItemStatusByFormType();
        setResponseTheChanged(true);
        setF7Visible();
        //初始化自定义维度属性名
        buildCustomDimInfo(-1);
        stats.add("buildCustomDimInfo end.");
        this.cacheCustomDimJson();
        setWorkFlowVisible();
        // Hands every row index to addAdjustDataForRows for totals, except on expense bills.
        sumAdjustData();

        // 若给数据打上了未修改标记，移除数据修改标记
        String dataChange = this.getPageCache().get("dataChange");
        if (StringUtils.equals("false", dataChange)) {
            this.getModel().setDataChanged(false);
            this.getPageCache().remove("dataChange");
        }

        stats.addInfo("adjustBill-afterBindData-end.");
        log.info(stats.toString());
    }

    /**
     * Recalculates sums for all rows through addAdjustDataForRows, which is empty here and filled
     * in by subclasses; expense bills skip it.
     */
    private void sumAdjustData(){
        if (isExpenseBudget()){
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Integer> rowNums = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            rowNums.add(i);
        }
        addAdjustDataForRows(rowNums);
    }

    /**
     * 对于可以设置预置维度默认成员的维度，需要设置默认成员
     */
    public void setEntryEntityNewAddUserDefinedDimNoneMember() {
        //首先界定其状态
        String billStatus = (String) this.getModel().getValue("billstatus");
        //非暂存、审批不通过，才需要填充
        boolean isSaveStatus = AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus);
        // Returns for draft and rejected bills, so defaults are filled only in other states.
        if (isSaveStatus) {
            return;
        }
        IFormView formView = this.getView();
        // Each entry describes one custom dimension by its grid control key, dimension id and
        // default member id.
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        if (!customDimInfo.isEmpty()) {
            //如果有自定义维度，需要设定对应的默认成员
            IDataModel dataModel = this.getModel();
            boolean updateEntryEntity = false;
            int rowCounts = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // The model cache helper is fetched once here and reused for every row and custom
            // dimension.
            IModelCacheHelper modelCacheHelper = this.getModelCache(this.getModelId());
            DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                //取到控件名称以及id
                String controlKey = (String) info.getValueByPropName("controlkey");
                String id = (String) info.getValueByPropName("id");
                String defMemberId = (String) info.getValueByPropName("defMemberId");
                // A default member is written only when all of these hold: the row's account
                // exists in the model cache, the custom dimension is a non-preset dimension of the
                // account's dataset, the cell is empty, and judgeNeedPresetDefined allows it.
                for (int i = 0; i < rowCounts; i++) {
                    DynamicObject rowObj = entryEntity.get(i);
                    Long adjAccountId = rowObj.getLong("adjaccount.id");
                    if (IDUtils.isNull(adjAccountId)) {
                        continue;
                    }
                    // The member lookup uses view id 0 with the account id; rows whose account is
                    // missing from the cache are skipped silently.
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, adjAccountId);
                    if (accountMember == null) {
                        continue;
                    }
                    Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                    List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                    List<String> ids = new ArrayList<>();
                    for (Dimension dimension : dimensions) {
                        if (!dimension.isPreset()) {
                            ids.add(String.valueOf(dimension.getId()));
                        }
                    }
                    if (ids.contains(id)) {
                        String controlKeyValue = rowObj.getString(controlKey);
                        if (StringUtils.isEmpty(controlKeyValue) && judgeNeedPresetDefined(controlKey, i, adjustRuleInfo)){
                            dataModel.setValue(controlKey, IDUtils.toLong(defMemberId), i);
                            updateEntryEntity = true;
                        }
                    }
                }
            }
            // The grid is refreshed once after all writes, not once per cell.
            if (updateEntryEntity){
                formView.updateView(ENTRY_ENTITY);
                //填充完不需要改变dataChange状态
                if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
                    // setValue marks the model dirty; clearing the flag keeps the defaulting from
                    // counting as a user edit.
                    this.getModel().setDataChanged(false);
                }
            }
        }
    }

    /**
     * 获取具体实现类的规则子表
     * @return 返回具体业务模型的调整规则表对象
     */
    public DynamicObjectCollection getAdjustRuleInfo(){
        // Base returns null. Subclasses that keep adjustment-rule rows override it, and the value
        // is passed unchanged to judgeNeedPresetDefined.
        return null;
    }

    /**
     * 对不同的调整单据实现处理不同规则判断
     * @param propName 属性名
     * @param row 行索引
     * @param adjustRuleInfo 调整规则信息
     * @return 是否需要设置默认成员
     */
    public boolean judgeNeedPresetDefined(String propName, int row, DynamicObjectCollection adjustRuleInfo){
        // The default lets every candidate cell receive the default member; rule-based subclasses
        // can narrow this per field and row.
        return true;
    }

    /**
     * 根据单据类型和状态，修改界面布局成员
     */
    public void changeItemStatusByFormType() {
        // Maps bill status to enabled controls in three groups. Submitted or auditing bills lock
        // editing but allow withdrawal. Draft or rejected bills unlock editing and the adjust
        // check. Passed or discarded bills lock everything. Any other status leaves these controls
        // as they were, and expense bills additionally hide metric and change type.
        String billStatus = (String) this.getModel().getValue("billstatus");
        //公共按钮状态控制
        if (AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.AUDITING.getShortNumber().equals(billStatus)) {
            //所有单据已经提交，不能保存，不能提交
            this.getView().setEnable(false, "btn_submit", "btn_audit", PROJECT_IMPORT, "btn_dumped");
            //调整校验隐藏
            this.getView().setVisible(false, ADJUST_CHECK);
            //禁止明细行操作，允许撤销
            this.getView().setEnable(false, "btn_addrow", "btn_delrow", "btn_copy", ENTRY_IMPORT, BTN_ADDROW_FORM);
            this.getView().setEnable(true, "btn_repeal");
        } else if (AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
            //任何时候只要保存过以后，表体就必须可以编辑，同时保存肯定可以
            this.getView().setEnable(true, ENTRY_ENTITY, "baseinfoap", "accessoryap");
            this.getView().setEnable(true, "bnt_save", "btn_submit", "btn_audit", PROJECT_IMPORT, "btn_dumped");
            this.getView().setVisible(true, ADJUST_CHECK);
            //允许编辑以及页面操作按钮
            this.getView().setEnable(true, "btn_addrow", "btn_delrow", "btn_copy", ENTRY_IMPORT, BTN_ADDROW_FORM);
            //单据状态不能直接撤销
            this.getView().setEnable(false, "btn_repeal");
            // For non-expense bills with an adjustment rule chosen, project import stays disabled
            // even in draft.
            if (!isExpenseBudget()) {
                Long adjustRuleId = getAdjustRuleId();
                if (IDUtils.isNotNull(adjustRuleId)) {
                    this.getView().setEnable(Boolean.FALSE, PROJECT_IMPORT);
                }
            }
        } else if (AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)) {
            //单据已审核或废弃，不能保存，不能提交，不能编辑，不能操作按钮
            this.getView().setEnable(Boolean.FALSE, ENTRY_ENTITY, "baseinfoap", "accessoryap");
            this.getView().setEnable(Boolean.FALSE, "bnt_save", BTN_SUBMIT, "btn_audit", PROJECT_IMPORT, "btn_repeal", "btn_dumped");
            this.getView().setVisible(Boolean.FALSE, ADJUST_CHECK);
            this.getView().setEnable(Boolean.FALSE, "btn_addrow", "btn_delrow", "btn_copy", ENTRY_IMPORT, BTN_ADDROW_FORM);
        }
        if (isExpenseBudget()) {
            this.getView().setVisible(Boolean.FALSE, "adjmetric","changetype");
        }
    }

    /**
     * The form type comes from the validator. The value 2 selects the adjpstbill entity keys in
     * entryImport and entryExport, and the type also filters the earlier-bill lookup in
     * setUserSelect.
     */
    public final String getFormType() {
        return AbstractAdjustValidator.getFormType(this);
    }

    /**
     * Registers this plugin for grid cell clicks and hyperlinks, item clicks in both toolbars, F7
     * opening on the dimension and header fields, and clicks on switchdept.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = getControl(ENTRY_ENTITY);
        entry.addCellClickListener(this);
        entry.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("advcontoolbarap");
        //设定页面所有F7字段的监听
        this.addF7SelectListeners("adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5",
                "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20",
                "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25",
                "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30",
                "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40",
                "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45",
                "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50", "model", "multperiod",
                "ChangeType", "Year", "Currency", "Version", "DataType", "adjAccount", "adjEntity", "adjMetric", "adjinternalcompany",
                "budgetperiods", "bizmodel", "adjustrule");
        this.addClickListeners("switchdept");
    }

    /**
     * getControl returns null for keys not on the form, so one key list can serve forms with
     * different field sets.
     */
    private void addF7SelectListeners(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit f7 = this.getControl(f7Key);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Central change handler. The switch reacts to header fields (rule, year, currency, version,
     * periods, business model, data type, change type) and to row dimension fields. Afterwards the
     * property name decides whether final, adjust or permission logic runs. The budgetperiods case
     * can return early, which also skips that trailing routing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 判断处理字段
        String propKey = e.getProperty().getName();
        // Only the first change-set entry is read, so the old value, new value and row index
        // describe a single cell.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newData = e.getChangeSet()[0].getNewValue();

        // rowIndex在字段的更改动作中对应的是行值
        int rowNum = e.getChangeSet()[0].getRowIndex();
        switch (propKey) {
            // 主表字段触发
            case "adjustrule":
                // 修改调整规则时触发
                if (oldValue != null) {
                    // The previous rule id is kept in the page cache under oldRuleId, or null when
                    // no rule was set, before changeAdjustRule runs.
                    long oldRuleId = ((DynamicObject) oldValue).getLong("id");
                    this.getPageCache().put("oldRuleId", String.valueOf(oldRuleId));
                } else {
                    this.getPageCache().put("oldRuleId", null);
                }
                changeAdjustRule();
                break;
            // Year, currency and version all change what is fetched, so fetched figures are
            // cleared (for draft bills) and refetched for all rows. The control version is
            // reselected only on a year change when periods are already chosen.
            case "year":
            case "currency":
            case "version":
                //切换年份时带出控制版本
                DynamicObjectCollection multperiod = (DynamicObjectCollection) getModel().getValue("multperiod");
                if ("year".equals(propKey) && multperiod.size() > 0) {
                    selectControlVersions();
                }
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                break;
            // While needUpdateAdjustCache is set, cachePeriodAdjustRowMap and
            // cachePeriodAdjustDataMap do nothing, so clearing the columns cannot overwrite the
            // stored amounts. backAdjustData then puts each period's amounts back under its new
            // column. Example: with periods [Jan, Feb] and 30 in Feb on row 0, removing Jan makes
            // Feb column 1, and 30 reappears in adjadjustdata1.
            case "multperiod": {
                // 改变多选期间
                if (getModel().getValue("year") != null) {
                    selectControlVersions();
                }
                this.getPageCache().put("needUpdateAdjustCache", "false");
                //后台调整分录关联周期序号的周期
                adjustPeriodGroup(true);
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                getAdjustValidator("other").checkDimPerm();
                backAdjustData();
                this.getPageCache().remove("needUpdateAdjustCache");
                break;
            }
            // The limit of 36 matches the base getPeriodGroupCounts. On overflow the old selection
            // is written back with needChangeProperty switched off, so the nested propertyChanged
            // call for that write returns at once.
            case "budgetperiods":
                if (!this.needChangeProperty()) {
                    return;
                }
                DynamicObjectCollection budgetPeriods = (DynamicObjectCollection) newData;
                if (budgetPeriods.size() > 36) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择36个以内的期间。", "BaseEbAdjustBillEditPlugin_4", "epm-eb-formplugin"));
                    this.setNeedChangeProperty(false);
                    getModel().setValue("budgetperiods", oldValue);
                    this.setNeedChangeProperty(true);
                    return;
                }
                // Same cache guard as for multperiod; budgetPeriodChange ends with backAdjustData.
                this.getPageCache().put("needUpdateAdjustCache", "false");
                budgetPeriodChange();
                getAdjustValidator("other").checkDimPerm();
                this.getPageCache().remove("needUpdateAdjustCache");
                break;
            // An account change runs the duplicate check first, then the subclass hook for metric
            // and custom dimension fields.
            case "adjaccount":
                checkRowDimSame(e, propKey, rowNum);
                checkMetricAndCustomDimAfterSetAccount(e, rowNum);
                break;
            case "adjentity":
            case "adjmetric":
            case "adjinternalcompany":
            case "adjcustomdim1":
            case "adjcustomdim2":
            case "adjcustomdim3":
            case "adjcustomdim4":
            case "adjcustomdim5":
            case "adjcustomdim6":
            case "adjcustomdim7":
            case "adjcustomdim8":
            case "adjcustomdim9":
            case "adjcustomdim10":
            case "adjcustomdim11":
            case "adjcustomdim12":
            case "adjcustomdim13":
            case "adjcustomdim14":
            case "adjcustomdim15":
            case "adjcustomdim16":
            case "adjcustomdim17":
            case "adjcustomdim18":
            case "adjcustomdim19":
            case "adjcustomdim20":
            case "adjcustomdim21":
            case "adjcustomdim22":
            case "adjcustomdim23":
            case "adjcustomdim24":
            case "adjcustomdim25":
            case "adjcustomdim26":
            case "adjcustomdim27":
            case "adjcustomdim28":
            case "adjcustomdim29":
            case "adjcustomdim30":
            case "adjcustomdim31":
            case "adjcustomdim32":
            case "adjcustomdim33":
            case "adjcustomdim34":
            case "adjcustomdim35":
            case "adjcustomdim36":
            case "adjcustomdim37":
            case "adjcustomdim38":
            case "adjcustomdim39":
            case "adjcustomdim40":
            case "adjcustomdim41":
            case "adjcustomdim42":
            case "adjcustomdim43":
            case "adjcustomdim44":
            case "adjcustomdim45":
            case "adjcustomdim46":
            case "adjcustomdim47":
            case "adjcustomdim48":
            case "adjcustomdim49":
            case "adjcustomdim50":
                // 明细行字段触发
                if ("adjentity".equals(propKey)) {
                    checkAccountAfterSetEntity(e, propKey, rowNum);
                }
                checkRowDimSame(e, propKey, rowNum);
                break;
            case "adjgroupnum":
                if (newData != null) {
                    // The regex deletes runs of letters and digits, so anything left over is an
                    // illegal character. Example: A1-2 leaves - and the cell is cleared, while
                    // AB12 leaves nothing and is kept.
                    String newGropNum = String.valueOf(newData);
                    newGropNum = newGropNum.replaceAll("[a-zA-Z0-9]+", "");
                    if (StringUtils.isNotEmpty(newGropNum)) {
                        this.getView().showTipNotification(ResManager.loadKDString("调剂组号只能包含数值和字母。", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin"));
                        this.getModel().setValue(propKey, null, rowNum);
                    }
                }
                break;
            // Asks for confirmation only when a business model was already set; the first
            // selection goes through without a prompt.
            case "bizmodel":
                bizModelChange(oldValue);
                break;
            case "datatype":
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                break;
            case "changetype":
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                break;
            default:
                break;
        }
        // Routing by name: a budgetdata or adjustdata column recomputes the final value, an
        // adjfinaldata column recomputes the adjust value, and any other field goes through the
        // write-permission check. Names such as adjbudgetdata3 contain budgetdata, so fetched
        // values also refresh the final value.
        if (propKey.contains("budgetdata") || propKey.contains("adjustdata")) {
            changeFinalData(propKey, rowNum);
        } else if (propKey.contains("adjfinaldata")) {
            changeAdjustData(propKey, rowNum);
        } else {
            checkGroupMemberPerm(propKey, rowNum);
        }
    }

    /**
     * Checks write permission for the member combination touched by a change, and locks adjust and
     * final cells where the check fails. Custom dimensions map to grid fields by position among
     * the model's non-preset dimensions: with non-preset dimensions [D1, D2], D2 is read from
     * adjcustomdim2. A change to change type, data type or version rechecks all rows; any other
     * change rechecks only rowNum.
     */
    protected void checkGroupMemberPerm(String propKey, int rowNum) {
        //总备注不校验
        if ("adjustreason".equals(propKey)) {
            return;
        }
        // Without a model there is nothing to check.
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            return;
        }
        // Numbers of the dimensions that are under member-permission control for this model.
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId)
                .stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Long userId = UserUtils.getUserId();

        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        List<Dimension> dimensionList;

        // EB and BG models use all model dimensions; others use the selected business model's
        // dimensions, so custom field positions depend on that choice.
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = this.getModelCache(modelId).getDimensionList();
        } else {
            dimensionList = this.getModelCache(modelId).getDimensionListByBusModel(this.getBizModelId());
        }
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            if (permControlDims.contains(dimension.getNumber())) {
                permControlDim.add(dimension.getNumber());
            }
        }
        boolean isHeadDimension = "changetype".equals(propKey) || "datatype".equals(propKey)
                || "version".equals(propKey);

        if (StringUtils.isNotEmpty(propKey)) {
            //如果propKey不为空，则说明有字段变更
            String currentDimNumber = this.getCurrentDimNumber(propKey);
            // Changes to dimensions outside permission control need no check.
            if (!permControlDim.contains(currentDimNumber)) {
                return;
            }
            if (!isHeadDimension && !this.entryEntityKeys.contains("adj" + propKey.toLowerCase())) {
                return;
            }
        }
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, this.getBizModelId(),
                permControlDim, userId, DimMembPermType.WRITE);

        // includeDetail is true when a controlled dimension lives on the rows: entity, account, a
        // custom dimension, or metric outside EB/BG models. Without one, the header members alone
        // decide, and a single check result is applied to every row.
        boolean includeDetail = false;
        for (String dimNum : permControlDim) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)
                    || SysDimensionEnum.Account.getNumber().equals(dimNum)
                    || SysDimensionEnum.getEnumByNumber(dimNum) == null
                    || (!ModelUtil.isEbOrBgModel(modelId) && SysDimensionEnum.Metric.getNumber().equals(dimNum))) {
                includeDetail = true;
                break;
            }
        }
        if (isHeadDimension) {
            if (includeDetail) {
                // For each row, the header members for data type, change type and version are
                // combined with the row's own members before checking.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String dim : permControlDim) {
                        if (SysDimensionEnum.DataType.getNumber().equals(dim)
                                || SysDimensionEnum.ChangeType.getNumber().equals(dim)
                                || SysDimensionEnum.Version.getNumber().equals(dim)) {
                            Object value = this.getModel().getValue(dim.toLowerCase());
                            if (value != null) {
                                MemberItem memberItem = new MemberItem(true, Long.valueOf(((DynamicObject) value).getLong("id")));
                                memberItemMap.put(dim, memberItem);
                                stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                            }
                        } else {
                            DynamicObject object = null;
                            if (SysDimensionEnum.getEnumByNumber(dim) == null) {
                                int index = definedDim.indexOf(dim) + 1;
                                object = dynamicObject.getDynamicObject("adjcustomdim" + index);
                            } else if (SysDimensionEnum.Entity.getNumber().equals(dim)
                                    || SysDimensionEnum.Account.getNumber().equals(dim)
                                    || SysDimensionEnum.Metric.getNumber().equals(dim)) {
                                object = dynamicObject.getDynamicObject("adj" + dim.toLowerCase());
                            }
                            if (object != null) {
                                MemberItem memberItem = new MemberItem(true, Long.valueOf(object.getLong("id")));
                                memberItemMap.put(dim, memberItem);
                                stringBuilder.append(object.getString("number")).append(",");
                            }
                        }
                    }
                    boolean check = permChecker.check(memberItemMap);
                    // Adjust and final cells of columns 1 to 20 are enabled or disabled together.
                    // A failure also shows a tip listing the member numbers that were checked.
                    for (int j = 1; j < 21; j++) {
                        this.getView().setEnable(check, i, "adjadjustdata" + j, "adjfinaldata" + j);
                    }
                    if (!check) {
                        this.getView().showTipNotification(ResManager.loadResFormat("维度组合%1无权，对应数据已锁定。",
                                "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin", stringBuilder.substring(0, stringBuilder.length() - 1)));
                    }
                }
            } else {
                Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
                StringBuilder stringBuilder = new StringBuilder();
                for (String dim : permControlDim) {
                    if (SysDimensionEnum.DataType.getNumber().equals(dim)
                            || SysDimensionEnum.ChangeType.getNumber().equals(dim)
                            || SysDimensionEnum.Version.getNumber().equals(dim)) {
                        Object value = this.getModel().getValue(dim.toLowerCase());
                        if (value != null) {
                            MemberItem memberItem = new MemberItem(true, Long.valueOf(((DynamicObject) value).getLong("id")));
                            memberItemMap.put(dim, memberItem);
                            stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                        }
                    }
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                boolean check = permChecker.check(memberItemMap);
                for (int i = 0; i < entryEntity.size(); i++) {
                    for (int j = 1; j < 21; j++) {
                        this.getView().setEnable(check, i, "adjadjustdata" + j, "adjfinaldata" + j);
                    }
                }
                if (!check) {
                    this.getView().showTipNotification(ResManager.loadResFormat("维度组合%1无权，对应数据已锁定。",
                            "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin", stringBuilder.substring(0, stringBuilder.length() - 1)));
                }
            }
        } else {
            // Row-level change: only the edited row is checked and then locked or unlocked.
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowNum);
            Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
            StringBuilder stringBuilder = new StringBuilder();
            for (String dim : permControlDim) {
                if (SysDimensionEnum.DataType.getNumber().equals(dim)
                        || SysDimensionEnum.ChangeType.getNumber().equals(dim)
                        || SysDimensionEnum.Version.getNumber().equals(dim)) {
                    Object value = this.getModel().getValue(dim.toLowerCase());
                    if (value != null) {
                        MemberItem memberItem = new MemberItem(true, Long.valueOf(((DynamicObject) value).getLong("id")));
                        memberItemMap.put(dim, memberItem);
                        stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                    }
                } else {
                    DynamicObject object = null;
                    if (SysDimensionEnum.getEnumByNumber(dim) == null) {
                        int index = definedDim.indexOf(dim) + 1;
                        object = dynamicObject.getDynamicObject("adjcustomdim" + index);
                    } else if (SysDimensionEnum.Entity.getNumber().equals(dim)
                            || SysDimensionEnum.Account.getNumber().equals(dim)
                            || SysDimensionEnum.Metric.getNumber().equals(dim)) {
                        object = dynamicObject.getDynamicObject("adj" + dim.toLowerCase());
                    }
                    if (object != null) {
                        MemberItem memberItem = new MemberItem(true, Long.valueOf(object.getLong("id")));
                        memberItemMap.put(dim, memberItem);
                        stringBuilder.append(object.getString("number")).append(",");
                    }
                }
            }

            boolean check = permChecker.check(memberItemMap);
            for (int j = 1; j < 21; j++) {
                this.getView().setEnable(check, rowNum, "adjadjustdata" + j, "adjfinaldata" + j);
            }
            if (!check) {
                this.getView().showTipNotification(ResManager.loadResFormat("维度组合%1无权，对应数据已锁定。",
                        "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin", stringBuilder.substring(0, stringBuilder.length() - 1)));
            }
        }
    }

    /**
     * Hook, empty here, called after the duplicate check for an account change.
     */
    public void checkMetricAndCustomDimAfterSetAccount(PropertyChangedArgs e, int rowNum) {

    }

    /**
     * Order matters: control version first, then the period columns with row periods rewritten,
     * then clearing and refetching, then the custom dimension panels, and last the restore of
     * cached adjust amounts into the new columns.
     */
    public void budgetPeriodChange() {
        selectControlVersions();
        //修改分录行中的周期组字段
        adjustPeriodGroup(true);
        //切换周期则值和缓存都需要清空,不需要判断row是否为-1
        clearAdjDataWhenDimChanged(-1);
        changeBudgetData(-1);
        // 切换周期需要显示自定义维度面板
        buildCustomDimInfo(-1);
        backAdjustData();
    }

    /**
     * Restores adjust amounts after a period change. For the j-th selected period it looks up that
     * period's id in the cache and writes each row's stored amount into adjadjustdataj. Rows
     * without a stored amount, and periods absent from the cache, get null. Without a cache
     * nothing is written.
     */
    private void backAdjustData() {
        String periodAdjustCache = this.getPageCache().get("periodAdjustCache");
        if (StringUtils.isEmpty(periodAdjustCache)) {
            return;
        }
        Map<Long, Map<Integer, BigDecimal>> periodAdjustMap = (Map<Long, Map<Integer, BigDecimal>>) SerializationUtils.deSerializeFromBase64(periodAdjustCache);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection(this.getPeriodNameForHead());
        for (int j = 1; j <= dynamicObjectCollection.size(); j++) {
            DynamicObject object = dynamicObjectCollection.get(j - 1);
            Map<Integer, BigDecimal> rowData = periodAdjustMap.get(object.getLong("fbasedataid_id"));
            for (int i = 0; i < entryEntity.size(); i++) {
                if (MapUtils.isNotEmpty(rowData)) {
                    BigDecimal bigDecimal = rowData.get(i);
                    // rowData.get(i) is null for rows that had no amount in this period, which
                    // clears the cell.
                    this.getModel().setValue("adjadjustdata" + j, bigDecimal, i);
                } else {
                    this.getModel().setValue("adjadjustdata" + j, null, i);
                }
            }
        }
        // Totals are recomputed after the amounts are rewritten.
        sumAdjustData();
    }

    private void bizModelChange(Object oldValue) {
        //切换业务模型清空数据
        if (oldValue != null) {
            // The previous business model id is kept for the bizModelChange confirmation callback.
            this.getPageCache().put("oldBizModel", ((DynamicObject) oldValue).getString("id"));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bizModelChange", this);
            this.getView().showConfirm(ResManager.loadKDString("切换业务模型将清空分录行的维度数据，是否继续？",
                    "BaseEbAdjustBillEditPlugin_29", "epm-eb-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    /**
     * Hook, empty here, called when a row's entity changes, before the duplicate check.
     */
    public void checkAccountAfterSetEntity(PropertyChangedArgs e, String propKey, int rowNum) {

    }

    /**
     * 校验分录明细行中的维度一致性，重复时还原旧值
     *
     * @param e       属性变更参数
     * @param propKey 改变的字段
     * @param rowNum  改变字段的行索引
     */
    private void checkRowDimSame(PropertyChangedArgs e, String propKey, int rowNum) {
        // Returns while a revert is in progress, so the nested change raised by writing the old
        // value back is not checked again.
        if (!this.needChangeProperty()) {
            return;
        }
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Completed-row state is refreshed first, because checkRowDimsRepetitive and
        // changeBudgetData read it.
        this.checkRowsCompleted(ENTRY_ENTITY);
        int resultRow = checkRowDimsRepetitive(rowNum);
        // Any result other than -1 undoes the edit. The old value is written back with the guard
        // raised, then a tip names either the row with the unknown account or the row that already
        // holds the combination, shown 1-based.
        if (resultRow != -1) {
            // 如果校验重复，则还原旧值
            this.setNeedChangeProperty(false);
            this.getModel().setValue(propKey, oldValue, rowNum);
            this.setNeedChangeProperty(true);
            if (resultRow == ACCOUNT_MEMBER_NULL) {
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行科目成员不允许为空。", "BaseEbAdjustBillEditPlugin_new_02", "epm-eb-formplugin", rowNum + 1));
            } else {
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行已存在相同的维度组合。", "BaseEbAdjustBillEditPlugin_new_01", "epm-eb-formplugin", resultRow + 1));
            }
        } else {
            // Custom dimension panels depend on the account's dataset, so they are rebuilt for the
            // row only when a non-expense account moved to another dataset.
            if ("adjaccount".equals(propKey) && !isExpenseBudget() && !isSameDataSet(oldValue, newValue)) {
                buildCustomDimInfo(rowNum);
            }
            // After a dimension change, the row's fetched figures are cleared before being fetched
            // again.
            clearAdjDataWhenDimChanged(rowNum);
            changeBudgetData(rowNum);
        }
    }

    /**
     * 判断新老科目是否来自相同的数据集
     *
     * @param oldValue 老值
     * @param newValue 新值
     */
    protected boolean isSameDataSet(Object oldValue, Object newValue) {
        // Resolves each value to an account dataset id; a value may be an account id (Long) or an
        // account object. Anything else, including null or an account not in the cache, counts as
        // dataset 0. Example: old null and new account in dataset 5 compare 0 with 5 and return
        // false, while two nulls return true.
        IModelCacheHelper modelCacheHelper = this.getModelCache(this.getModelId());
        long oldDataSet = 0L;
        if (oldValue instanceof Long) {
            Long accountId = (Long) oldValue;
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember != null) {
                oldDataSet = accountMember.getDatasetId();
            }
        } else if (oldValue instanceof DynamicObject) {
            Long accountId = ((DynamicObject) oldValue).getLong("id");
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember != null) {
                oldDataSet = accountMember.getDatasetId();
            }
        }

        long newDataSet = 0L;
        if (newValue instanceof Long) {
            Long accountId = (Long) newValue;
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember != null) {
                newDataSet = accountMember.getDatasetId();
            }
        } else if (newValue instanceof DynamicObject) {
            Long accountId = ((DynamicObject) newValue).getLong("id");
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember != null) {
                newDataSet = accountMember.getDatasetId();
            }
        }
        return oldDataSet == newDataSet;
    }

    /**
     * 通过终值改变触发-设置调整数
     */
    private void changeAdjustData(String propKey, int rowNum) {
        // Runs when a final value is edited and computes adjust = final - budget for the same
        // period column; for example, budget 100 and final 130 give 30.
        if (!needResponseTheChanged()) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // The period column number is the digits of the field name: adjfinaldata12 gives 12.
        String periodOrder = propKey.replaceAll("[^0-9]", "");
        BigDecimal finalData = (BigDecimal) dataModel.getValue("adjfinaldata" + periodOrder, rowNum);
        BigDecimal budgetData = (BigDecimal) dataModel.getValue("adjbudgetdata" + periodOrder, rowNum);
        BigDecimal adjustData = finalData.subtract(budgetData);
        // Responses are off while the adjust value is written, so propertyChanged does not route
        // it to changeFinalData and recompute the final value in turn.
        this.setResponseTheChanged(false);
        dataModel.setValue("adjadjustdata" + periodOrder, adjustData, rowNum);
        this.setResponseTheChanged(true);
        //更新周期调整数缓存
        cachePeriodAdjustRowMap(Integer.parseInt(periodOrder), rowNum, adjustData);
        // Row totals are updated for this row only.
        addAdjustDataForRows(Collections.singletonList(rowNum));
    }


    /**
     * 只要维度改变，则需要清空历史取数
     *
     * @param rowNum 行索引，-1表示全部行
     */
    private void clearAdjDataWhenDimChanged(int rowNum) {
        // Only draft bills (status A) are cleared; other states keep their stored figures.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!"A".equals(billStatus)) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // Row range: -1 means all rows, otherwise just rowNum.
        int beginRowNum = 0;
        int endRowNum = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if (rowNum != -1) {
            beginRowNum = rowNum;
            endRowNum = rowNum + 1;
        }
        Map<Integer, List<String>> position = new HashMap<>(16);
        List<String> colNums = new ArrayList<>(16);
        boolean done = false;
        for (int i = beginRowNum; i < endRowNum; i++) {
            for (int j = 1; j <= getPeriodGroupCounts(); j++) {
                // Expense bills name the row period fields adjperiodN and others adjbudgetperiodN;
                // a column is cleared only where that field has a value.
                String budgetPeriod = isExpenseBudget() ? "adjperiod" + j : "adjbudgetperiod" + j;
                Object period = dataModel.getValue(budgetPeriod);
                if (period != null) {
                    dataModel.setValue("adjbudgetbalance" + j, null, i);
                    dataModel.setValue("adjlimitbalance" + j, null, i);
                    dataModel.setValue("adjlimitbalanceshow" + j, null, i);
                    // adjbeyond is reset to true along with the cleared balances and budget data.
                    dataModel.setValue("adjbeyond" + j, true, i);
                    dataModel.setValue("adjbudgetdata" + j, null, i);
                    // Column numbers are collected from the first processed row only, and the same
                    // list is reused for the later rows.
                    if (!done) {
                        colNums.add(String.valueOf(j));
                    }
                }
            }
            position.put(i, colNums);
            done = true;
        }
        // Reasons on cells whose adjust value is zero are dropped, and the cell colours are
        // refreshed.
        checkReasonAndSetStyle(position);
        // Re-enables change responses on the way out, even if a caller had them switched off.
        this.setResponseTheChanged(true);
    }

    /**
     * 改变取数
     *
     * @param rowNum 行索引，-1表示全部完整行
     */
    public void changeBudgetData(int rowNum) {
        // Fetching requires a complete bill header.
        if (!billHeadOver()) {
            return;
        }
        //首先该行应完整填写完成，才开始取数
        this.checkRowsCompleted(ENTRY_ENTITY);
        // Exits early when the grid has no rows, the first row cannot be read, or no period info
        // is cached.
        IDataModel dataModel = this.getModel();
        int rowCount = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if (rowCount == 0) {
            return;
        }
        DynamicObject firstRow = dataModel.getEntryRowEntity(ENTRY_ENTITY, 0);
        if (firstRow == null) {
            return;
        }
        DynamicInfoCollection periodInfos = this.getCachePeriodInfo();
        // changeBudgetDataForRow receives period numbers, not ids.
        List<Object> periodNums = periodInfos.getAllValOfOneProp("number");
        if (periodNums.isEmpty()) {
            return;
        }
        //获取完整行
        Set<Integer> completedRowNums;
        // EB models take completed rows from the CompletedRowNum cache. Others use the keys of the
        // completed-row dimension map, which stays empty unless a subclass supplies dimension
        // strings.
        if (AdjustUtil.isEBModel(this.getModelId())) {
            completedRowNums = this.getCompletedRowNum();
        } else {
            completedRowNums = this.getBgmCompletedRowNum();
        }
        if (completedRowNums.isEmpty()) {
            return;
        }
        String billStatus = (String) dataModel.getValue("billstatus");

        //单据状态为审批通过或废弃则不允许去主动调接口进行取数,只能显示数据库中的数值
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }

        // Narrowing for a single row. EB models fetch just that row when it is complete. Other
        // models widen the set to the rows sharing its dimensions via getSameDimRowNums; since the
        // base version returns null, the full completed set is kept. An incomplete row empties the
        // set, so nothing is fetched.
        if (rowNum != -1) {
            if (AdjustUtil.isEBModel(this.getModelId())) {
                if (completedRowNums.contains(rowNum)) {
                    completedRowNums.clear();
                    completedRowNums.add(rowNum);
                } else {
                    completedRowNums.clear();
                }
            } else {
                if (completedRowNums.contains(rowNum)) {
                    Set<Integer> sameDimRowNums = this.getSameDimRowNums(rowNum);
                    if (CollectionUtils.isNotEmpty(sameDimRowNums)) {
                        completedRowNums = sameDimRowNums;
                    }
                } else {
                    completedRowNums.clear();
                }
            }
        }
        if (completedRowNums.isEmpty()) {
            return;
        }
        // The subclass fetches values for the given period numbers and row indices.
        changeBudgetDataForRow(periodNums, completedRowNums);
    }

    /**
     * Implemented per bill kind; it receives period numbers from the cached period info and the
     * row indices to fill.
     */
    public abstract void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> rowNums);
    /**
     * 通过调整数改变触发-设置终值
     */
    private void changeFinalData(String propKey, int rowNum) {
        // Runs when a budget or adjust value changes, and does nothing while responses are off.
        if (!needResponseTheChanged()) {
            return;
        }
        String periodOrder = propKey.replaceAll("[^0-9]", "");
        // Only adjust edits restyle the cell, which drops the reason when the new amount is zero.
        if (propKey.startsWith("adjadjustdata")) {
            Map<Integer, List<String>> position = new HashMap<>(16);
            position.put(rowNum, Collections.singletonList(periodOrder));
            checkReasonAndSetStyle(position);
        }
        IDataModel dataModel = this.getModel();
        BigDecimal budgetData = (BigDecimal) dataModel.getValue("adjbudgetdata" + periodOrder, rowNum);
        // An empty adjust cell counts as zero, so final equals budget; for example, budget 200
        // with adjust -50 gives 150.
        BigDecimal adjustData = dataModel.getValue("adjadjustdata" + periodOrder, rowNum) == null ? BigDecimal.ZERO : (BigDecimal) dataModel.getValue("adjadjustdata" + periodOrder, rowNum);
        this.setResponseTheChanged(false);
        dataModel.setValue("adjfinaldata" + periodOrder, budgetData.add(adjustData), rowNum);
        this.setResponseTheChanged(true);
        //更新周期调整数缓存
        cachePeriodAdjustRowMap(Integer.parseInt(periodOrder), rowNum, adjustData);
        // Totals are refreshed only for adjust edits, not when a refetched budget value arrives.
        if (propKey.startsWith("adjadjustdata")) {
            addAdjustDataForRows(Collections.singletonList(rowNum));
        }

        // 更改调整数后对应维度组合的远程数据要更新
        Set<Integer> sameDimRowNums = this.getSameDimRowNums(rowNum);
        // A refetch is triggered only when the edit is an adjust value and at least two rows share
        // the dimension combination.
        if (CollectionUtils.isNotEmpty(sameDimRowNums) && propKey.startsWith("adjadjustdata") && sameDimRowNums.size() > 1) {
            changeBudgetData(rowNum);
        }
    }

    /**
     * Updates one cell in periodAdjustCache. The column number is mapped to a period by position
     * in the header list, so periodOrder 2 is the second selected period. Unlike
     * cachePeriodAdjustDataMap, this method also stores zero amounts. It does nothing while
     * needUpdateAdjustCache is set.
     */
    private void cachePeriodAdjustRowMap(Integer periodOrder, int rowNum, BigDecimal adjustData) {
         /*
        存储周期对应调整数据Map
        存储结构：Map<期间ID,Map<明细行索引,调整数>>
        （即：Map<FBaseDataId,Map<RowNum,amount>>）
         */
        String needUpdateAdjustCache = this.getPageCache().get("needUpdateAdjustCache");
        if (StringUtils.isNotEmpty(needUpdateAdjustCache)) {
            return;
        }
        String periodAdjustCache = this.getPageCache().get("periodAdjustCache");
        Map<Long, Map<Integer, BigDecimal>> periodAdjustCacheMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(periodAdjustCache)) {
            periodAdjustCacheMap = (Map<Long, Map<Integer, BigDecimal>>) SerializationUtils.deSerializeFromBase64(periodAdjustCache);
        }
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection(this.getPeriodNameForHead());
        // periodOrder is 1-based, hence the -1.
        DynamicObject object = dynamicObjectCollection.get(periodOrder - 1);
        Map<Integer, BigDecimal> rowData = periodAdjustCacheMap.computeIfAbsent(object.getLong("fbasedataid_id"), (v) -> new HashMap<>(16));
        rowData.put(rowNum, adjustData);
        this.getPageCache().put("periodAdjustCache", SerializationUtils.serializeToBase64(periodAdjustCacheMap));
    }


    //根据调整原因设置调整数单元格样式，调整数为零时清空原因
    private void checkReasonAndSetStyle(Map<Integer, List<String>> reasonPosition) {
        // reasonPosition maps a row index to period column numbers held as strings. Only cells
        // that have a reason get a style: a zero amount drops the reason and turns the value
        // black, and a non-zero amount shows it in blue.
        if (reasonPosition == null) {
            return;
        }
        EntryGrid entry = this.getControl(ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(16);
        IDataModel dataModel = this.getModel();
        reasonPosition.forEach((rowIndex, colNums) -> {
            DynamicObject rowObj = dataModel.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            colNums.forEach(rolNum -> {
                BigDecimal adjustData = rowObj.getBigDecimal("adjadjustdata" + rolNum);
                String reason = rowObj.getString("adjadjexplain" + rolNum);
                if (StringUtils.isNotEmpty(reason)) {
                    if (adjustData.compareTo(BigDecimal.ZERO) == 0) {
                        // The reason is set on the row object, not through the model, so no change
                        // event is raised for the cleared reason.
                        rowObj.set("adjadjexplain" + rolNum, null);
                        cellStyles.add(this.getAdjustDataStyle(rowIndex, rolNum, true));
                    } else {
                        cellStyles.add(this.getAdjustDataStyle(rowIndex, rolNum, false));
                    }
                }
            });
        });
        // Styles are sent to the grid in one call.
        if (!cellStyles.isEmpty()) {
            entry.setCellStyle(cellStyles);
        }
    }

    /**
     * 校验分录明细行中的维度一致性
     * <p>
     * 返回-1则不重复；科目成员不存在返回-2；否则返回重复的行索引
     */
    private int checkRowDimsRepetitive(int rowNum) {
        // Returns -1 when the custom dimension cache is absent, when a non-expense row has no
        // account, or when no duplicate is found. Returns -2 when the account is not in the model
        // cache. For expense bills, returns the index of the first other completed row with
        // identical members.
        IModelCacheHelper modelCacheHelper = this.getModelCache(this.getModelId());
        IDataModel dataModel = this.getModel();
        DynamicObject rowObj = dataModel.getEntryRowEntity(ENTRY_ENTITY, rowNum);
        String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        if (customDimStr == null) {
            return -1;
        }
        //当前修改行校验是否完整
        DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        List<Object> customControlKey;
        // Expense bills check all custom dimensions; others only those of the account's dataset.
        if (isExpenseBudget()) {
            customControlKey = customDims.getAllValOfOneProp("controlkey");
        } else {
            Long accountId = rowObj.getLong("adjaccount.id");
            if (IDUtils.isNull(accountId)) {
                return -1;
            }
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember == null) {
                return ACCOUNT_MEMBER_NULL;
            }
            Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
        }
        boolean rowCompleted = true;
        // A row is complete when every non-custom key and every relevant custom key holds a value.
        for (String key : entryEntityKeys) {
            if (!customControlKey.contains("adj" + key) && key.contains("custom")) {
                continue;
            }
            if (rowObj.get("adj" + key) == null) {
                rowCompleted = false;
                break;
            }
        }
        if (rowCompleted) {
            //如果该行填写完整,与其他完整行比较维度组合
            if (isExpenseBudget()) {
                // Compares member ids key by key against each other completed row, and returns the
                // first full match.
                Set<Integer> completedRowNums = getCompletedRowNum();
                for (int num : completedRowNums) {
                    if (num == rowNum) {
                        continue;
                    }
                    boolean isSame = true;
                    DynamicObject anotherRow = dataModel.getEntryRowEntity(ENTRY_ENTITY, num);
                    for (String key : entryEntityKeys) {
                        key = "adj" + key;
                        if (!customControlKey.contains(key) && key.contains("custom")) {
                            continue;
                        }
                        String valOne = rowObj.getString(key + ".id");
                        String valTwo = anotherRow.getString(key + ".id");
                        if (!valOne.equals(valTwo)) {
                            isSame = false;
                            break;
                        }
                    }
                    if (isSame) {
                        return num;
                    }
                }
            } else{
                // Other bills are not compared here. The row's dimension string, when a subclass
                // provides one, is stored in the completed-row map for later same-dimension
                // lookups.
                Map<Integer, String> rowDimMap = this.getRowDimMap();
                String rowDims = this.getDimMemsForRow(rowObj);
                if (StringUtils.isNotEmpty(rowDims)) {
                    rowDimMap.put(rowNum, rowDims);
                    this.getPageCache().put(COMPLETED_ROW_DIMS_CACHE, SerializationUtils.serializeToBase64(rowDimMap));
                }
            }
            //校验通过，更新完整行记录
            this.updateCompletedRowNum(false, false, rowNum);
        }
        return -1;
    }

    /**
     * 更新完整行NUM
     *
     * @param delOrAdd 删除还是添加行
     * @param isDelRow 是否删除行（触发删除事件）
     * @param rowNumProps 行号
     */
    public void updateCompletedRowNum(boolean delOrAdd, boolean isDelRow, Integer... rowNumProps) {
        // With delOrAdd false, the cache is replaced by exactly the given indices, not merged with
        // the existing ones. With delOrAdd true, only rowNumProps[0] is removed, and when isDelRow
        // is also set the higher indices move down by one: {0, 2, 3} after deleting row 2 becomes
        // {0, 2}.
        Set<Integer> rowNums = new HashSet<>(16);
        if (delOrAdd) {
            rowNums = getCompletedRowNum();
            rowNums.remove(rowNumProps[0]);
            if (isDelRow) {
                //如果是删除行，则行号需要前移
                Set<Integer> newNums = new HashSet<>(16);
                for (Iterator<Integer> iterator = rowNums.iterator(); iterator.hasNext(); ) {
                    Integer rowNum = iterator.next();
                    if (rowNum > rowNumProps[0]) {
                        iterator.remove();
                        newNums.add(rowNum - 1);
                    }
                }
                if (newNums.size() != 0) {
                    rowNums.addAll(newNums);
                }
            }
        } else {
            rowNums.addAll(Arrays.asList(rowNumProps));
        }
        this.getPageCache().put("CompletedRowNum", SerializationUtils.serializeToBase64(rowNums));
    }

    /**
     * Returns a set freshly deserialized from the page cache, or a new empty set, so changes made
     * by callers are not stored until written back with updateCompletedRowNum.
     */
    public Set<Integer> getCompletedRowNum() {
        String cacheStr = this.getPageCache().get("CompletedRowNum");
        Set<Integer> rowNums;
        if (cacheStr == null) {
            rowNums = new HashSet<>(16);
        } else {
            rowNums = (Set<Integer>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return rowNums;
    }

    /**
     * Handles toolbar items: the project import and export dialogs, the adjust check, grid import
     * and export, and the budget form button.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String actionKey = evt.getItemKey();
        switch (actionKey) {
            case PROJECT_IMPORT: {
                this.openAdjustCollect(null, PROJECT_IMPORT);
                break;
            }
            case PROJECT_EXPORT: {
                this.openAdjustCollect(null, PROJECT_EXPORT);
                break;
            }
            case ADJUST_CHECK:
                // checkMustInput returns null when nothing is missing; any returned list is shown
                // as errors and stops the check.
                List<String> checkInfos = checkMustInput(ADJUST_CHECK);
                if (checkInfos != null) {
                    String errorMsg = String.join("\n", checkInfos);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
                String billStatus = (String) this.getModel().getValue("billstatus");
                //单据状态为审批通过或废弃则不允许去主动调接口进行取数,只能显示数据库中的数值
                if (!AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)
                        && !AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
                    // The refetch runs in the model's init mode (beginInit/endInit), so its writes
                    // are applied as initialisation rather than as user edits.
                    this.getModel().beginInit();
                    changeBudgetData(-1);
                    this.getModel().endInit();
                }
                // The boolean result is ignored here; on submit a true result cancels the
                // operation.
                checkAdjustment(ADJUST_CHECK);
                break;
            case ENTRY_IMPORT:
                if (verifyPeriod()){
                    entryImport();
                }
                break;
            case ENTRY_EXPORT:
                if (verifyPeriod()){
                    entryExport();
                }
                break;
            case BTN_ADDROW_FORM:
                openBudgetForm();
                break;
            default:
                break;
        }
    }

    public boolean verifyPeriod(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object value = dataEntity.get(this.getPeriodNameForHead());
        if (value == null || ((DynamicObjectCollection) value).size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择期间，再操作。", "BaseEbAdjustBillEditPlugin_30", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Picks the bill entity and title for the import page. BG, BGM and special BGRP views use the
     * bgm entities with the overall-budget handler and also pass the business model and adjustment
     * rule; others use the eb entities with the expense handler. Form type 2 switches to the
     * adjpst entity. The page closes back to importEntryEntity, which is handled by
     * updateEntryShowAfterImport.
     */
    private void entryImport() {
        CloseCallBack callBack = new CloseCallBack(this, "importEntryEntity");
        Map<String, Object> paramMap = new HashMap<>(16);
        boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
        String entityKey, entityName;
        if (AdjustUtil.isBGModel(this.getModelId()) || AdjustUtil.isBGMModel(this.getModelId()) || specialBGRPApp) {
            entityKey = "bgm_adjustbill";
            entityName = ResManager.loadKDString("全面预算调整单", "AdjustBillListPlugin_28", "epm-eb-formplugin");
            // In a special BGRP view, the title uses the expense wording when the model is a new
            // EB model.
            boolean isBGRPBgModel = specialBGRPApp && NewEbAppUtil.isNewEbModel(this.getModelId());
            if (AdjustUtil.isBGModel(this.getModelId()) || isBGRPBgModel) {
                entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin");
            }
            if ("2".equals(this.getFormType())) {
                entityKey = "bgm_adjpstbill";
                entityName = ResManager.loadKDString("全面预算调剂单", "AdjustBillListPlugin_29", "epm-eb-formplugin");
                if (AdjustUtil.isBGModel(this.getModelId()) || isBGRPBgModel) {
                    entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin");
                }
            }
            paramMap.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustEntryImportHandler");
            paramMap.put("bizmodel", this.getBizModelId());
            Object adjustrule = this.getModel().getDataEntity().get("adjustrule");
            if (adjustrule != null) {
                paramMap.put("adjustrule", ((DynamicObject) adjustrule).getLong("id"));
            }
        } else {
            entityKey = "eb_adjustbill";
            entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin");
            if ("2".equals(this.getFormType())) {
                entityKey = "eb_adjpstbill";
                entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin");
            }
            paramMap.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustEntryImportHandler");
        }
        paramMap.put("model", this.getModelId());
        paramMap.put("bizModel", this.getBizModelId());
        paramMap.put("billtype", this.getFormType());
        paramMap.put("importCategory", "adjustEntryEntity");
        paramMap.put("entityKey", entityKey);
        BillImpExpUtils.openImportPage(this.getView(), entityKey, entityName, paramMap, callBack);
    }

    /**
     * Exports the grid rows through the bill export starter, which receives the data model itself.
     * Expense bills set exportEntry so changeDataB4SaveData rebuilds the hidden entry even without
     * edits. The dirty flag is cleared afterwards, so the rebuild is not reported as an unsaved
     * change.
     */
    private void entryExport() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("无可导出数据", "BaseEbAdjustBillEditPlugin_31", "epm-eb-formplugin"));
            return;
        }
        if (this.isExpenseBudget()) {
            this.getPageCache().put("exportEntry", "true");
        }
        //回填数据【普通导出】
        this.changeDataB4SaveData();
        String billKey;
        Map<String, Object> params = new HashMap<>(16);
        boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
        params.put("model", this.getModelId());
        if (AdjustUtil.isBGModel(this.getModelId()) || AdjustUtil.isBGMModel(this.getModelId()) || specialBGRPApp) {
            billKey = "bgm_adjustbill";
            if ("2".equals(this.getFormType())) {
                billKey = "bgm_adjpstbill";
            }
            params.put("bizmodel", this.getBizModelId());
            params.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustEntryExportHandler");
        } else {
            billKey = "eb_adjustbill";
            if ("2".equals(this.getFormType())) {
                billKey = "eb_adjpstbill";
            }
            params.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustEntryExportHandler");
        }
        params.put("specialBGRPApp", String.valueOf(specialBGRPApp));
        params.put("billtype", this.getFormType());
        params.put("dataModel", dataModel);
        params.put("exportCategory", "adjustEntryEntity");
        BillExportStart entryExportStart = BillImpExpStarFactory.getExportStart(billKey, params);
        entryExportStart.exportData(this.getView(), params);
        dataModel.setDataChanged(false);
    }

    /**
     * switchdept opens eb_userdeptlist modally. The applier is always passed when set; the
     * department is passed only with an applier, and the position only with a department. The
     * choice comes back to closedCallBack under switchdept.
     */
    @Override
    public void click(EventObject evt) { // 控件click事件处理
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        //切换部门
        if ("switchdept".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setShowTitle(true);
            formShowParameter.setFormId("eb_userdeptlist");
            Object user = this.getModel().getValue("applier");
            Object dept = this.getModel().getValue("department");
            String position = (String) this.getModel().getValue("position");
            if (user instanceof DynamicObject) {
                formShowParameter.setCustomParam("user", ((DynamicObject) user).getString("id"));
                if ((dept instanceof DynamicObject)) {
                    formShowParameter.setCustomParam("dept.id", ((DynamicObject) dept).getString("id"));
                    if (position != null) {
                        formShowParameter.setCustomParam("position", position);
                    }
                }
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "switchdept"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Validators are obtained per operation name (save, submit, import, other), with this plugin
     * as their data source.
     */
    protected AbstractAdjustValidator getAdjustValidator(@NotNull String operation) {
        return AbstractAdjustValidator.getInstance(this, operation);
    }

    /**
     * Before save or submit, and after beforeCheck passes, the bill is validated and prepared in a
     * fixed order. The steps are: rule and entry IC checks, dimension permissions, a refetch,
     * removal of empty rows, flattening into the hidden entry, status reset for rejected bills,
     * and single validation for non-EB models. On submit, mandatory fields, organisation
     * permission, the adjustment check, the bill number and fillEntityBailOrg follow. A failing
     * check cancels the operation with a message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //维度与变量初始化
        if (AdjustUtil.isEBModel(this.getModelId())) {
            // Key lists are reset by model type, with the period group keys spelled out inline.
            this.entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
            this.periodGroupKeys = new String[]{"period", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            this.periodKey = "period";
        } else {
            this.entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
            this.periodGroupKeys = new String[]{"budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            this.periodKey = "budgetperiod";
        }
        String opType = ((FormOperate) args.getSource()).getType();
        // beforeCheck is evaluated only for save and submit, and it cancels the operation itself
        // when it fails.
        if (("save".equals(opType) || "submit".equals(opType)) && beforeCheck(args)) {
            String error = getAdjustValidator(opType).checkAdjustRuleIc();
            if (error != null) {
                args.setCancel(true);
                this.getView().showErrorNotification(error);
                return;
            }
            error = getAdjustValidator(opType).checkEntryIC();
            if (error != null) {
                args.setCancel(true);
                this.getView().showErrorNotification(error);
                return;
            }
            LogStats stats = new LogStats("adjustBill-submit-log:");
            stats.addInfo("adjustBill-submit-start.");

            List<String> errors = getAdjustValidator(opType).checkDimPerm();
            stats.add("checkDimPerm end.");
            if (CollectionUtils.isNotEmpty(errors)) {
                args.setCancel(true);
                this.getView().showErrorNotification(String.join("\n", errors));
                return;
            }
            // Refetched in the model's init mode, as in the adjust check.
            this.getModel().beginInit();
            changeBudgetData(-1);
            this.getModel().endInit();
            stats.add("changeBudgetData end.");

            // Empty rows are removed first, so they do not produce hidden detail records.
            clearEmptyRow();
            this.changeDataB4SaveData();
            stats.add("changeDataB4SaveData end.");
            String billStatus = (String) this.getModel().getValue("billstatus");
            // Rejected bills are reset to draft; on submit the entity is saved at once, so the
            // stored status is draft before submission goes on.
            if (AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
                // 将审批不通过的单据设置为暂存
                this.getModel().setValue("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
                if ("submit".equals(opType)) {
                    DynamicObject dataEntity = getModel().getDataEntity();
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                }
            }
            // Non-EB models validate against the rows recorded in the completed-row dimension map.
            if (!AdjustUtil.isEBModel(this.getModelId())) {
                singleValidate(opType);
                stats.add("singleValidate end.");
            }
            if ("submit".equals(opType)) {
                List<String> checkInfos = checkMustInput("submit");
                stats.add("checkMustInput end.");
                if (checkInfos != null) {
                    args.setCancel(true);
                    String errorMsg = String.join("\n", checkInfos);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
                try {
                    String entityNumber = ((BaseView) this.getView()).getFormId();
                    getAdjustValidator(opType).checkOrgPerm(entityNumber, this.getBizAppId());
                    stats.add("checkOrgPerm end.");
                    // checkAdjustment returns true when the bill must not be submitted.
                    if (checkAdjustment("submit")) {
                        args.setCancel(true);
                        return;
                    }
                    stats.add("checkAdjustment end.");
                    DynamicObject dataEntity = getModel().getDataEntity();
                    String billno = dataEntity.getString("billno");
                    // A bill number from the code rule service is assigned only when none exists
                    // yet.
                    if(StringUtils.isEmpty(billno)){
                        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
                        String billNumber = service.getNumber(getView().getEntityId(), dataEntity, null);
                        dataEntity.set("billno", billNumber);
                    }
                    AdjustUtil.fillEntityBailOrg(getModelId(), dataEntity);
                    stats.add("fillEntityBailOrg end.");
                } catch (Exception ex) {
                    log.error("checkAdjustment error: ", ex);
                    this.getView().showErrorNotification(ex.getMessage());
                    args.setCancel(true);
                }
            }

            stats.addInfo("adjustBill-submit-end.");
            log.info(stats.toString());
        }
    }

    /**
     * Hook, empty here, called on create, copy and bind to cache custom dimension info.
     */
    public void cacheCustomDimJson() {
    }

    /**
     * Base returns null.
     */
    public Map<String, String> getCustomDimMap() {
        return null;
    }

    /**
     * Runs the validator's pre-check; a non-null message cancels the operation and is shown as a
     * tip.
     */
    private boolean beforeCheck(BeforeDoOperationEventArgs args) {
        String result = getAdjustValidator("other").beforeCheck();
        if (result != null) {
            this.getView().showTipNotification(result);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Opens the adjust collect dialog modally with the model, cached custom dimensions, page id
     * and subclass parameters. For export with no list supplied, the grid must not be empty and
     * every row must have entity and account, plus metric for non-expense bills and each custom
     * dimension for expense bills; otherwise a business exception stops it.
     */
    public void openAdjustCollect(DynamicObjectCollection dynamicObjects, String opType) {
        // Non-expense bills need a business model; getBizModelId returns 0 when none is set.
        if (!this.isExpenseBudget() && this.getBizModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "BaseEbAdjustBillEditPlugin_10", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("custom", this.getPageCache().get("customDimsInfoCache"));
        formShowParameter.setCustomParam("pageId", this.getView().getPageId());
        setFormShowParameter(formShowParameter);
        // Import results return to closedCallBack under entryWin.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "entryWin"));
        if (opType.equals(PROJECT_EXPORT)) {
            if (dynamicObjects != null) {
                formShowParameter.setCustomParam("agjustList", SerializationUtils.serializeToBase64(dynamicObjects));
                formShowParameter.setCustomParam("ag", "1");
            } else {
                //检查所有行是否可以比较完整的数据
                int count = 0;
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                // The number of custom dimensions bounds the adjcustomdimN fields checked per row.
                DynamicInfoCollection customDimsInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("customDimsInfoCache"));
                int size = customDimsInfo.getValues().size();
                for (DynamicObject dynamicObject : entryEntity) {
                    String adjentity = dynamicObject.getString("adjentity.id");
                    String adjaccount = dynamicObject.getString("adjaccount.id");
                    if (StringUtils.isEmpty(adjentity) || StringUtils.isEmpty(adjaccount)) {
                        count++;
                    }
                    if (!isExpenseBudget()) {
                        String metricNumber = dynamicObject.getString("adjmetric.number");
                        if (StringUtils.isEmpty(metricNumber)) {
                            count++;
                        }
                    }
                    if (size > 0) {
                        //行中存在自定义维度
                        for (int i = 1; i <= size; i++) {
                            String objectString = dynamicObject.getString("adjcustomdim" + i + ".id");
                            if (isExpenseBudget()){
                                if (StringUtils.isEmpty(objectString)) {
                                    count++;
                                }
                            }
                        }
                    }
                }
                if (entryEntity.size() == 0 || count != 0) {
                    throw new KDBizException(ResManager.loadKDString("请填写完整的调整明细。", "BaseEbAdjustBillEditPlugin_11", "epm-eb-formplugin"));
                }
                formShowParameter.setCustomParam("agjustList", SerializationUtils.serializeToBase64(entryEntity));
                formShowParameter.setCustomParam("ag", "1");
            }
        }
        this.getView().showForm(formShowParameter);
    }

    public abstract void setFormShowParameter(FormShowParameter formShowParameter);

    /**
     * 默认带出当前用户所填制的最近一次单据的筛选条件
     */
    private void setUserSelect() {
        // Prefills a new bill from the current user's latest bill by apply date with the same
        // model and bill type. It loads from bgm_adjustbill for non-expense bills and
        // eb_adjustbill otherwise. Year, currency and both period lists are copied, then the same
        // steps as a period change follow.
        QFBuilder qfBuilder = new QFBuilder();
        //模型相同
        qfBuilder.add(new QFilter("model", "=", this.getModelId()));
        //当前用户
        qfBuilder.add(new QFilter("applier", "=", UserUtils.getUserId()));
        //单据类型相同
        qfBuilder.add(new QFilter("billtype", "=", this.getFormType()));
        //主表数据
        DynamicObject[] adjustBillArr = BusinessDataServiceHelper.load(!this.isExpenseBudget() ? "bgm_adjustbill" : "eb_adjustbill",
                "id,model,year,currency,multperiod,applydate,budgetperiods", qfBuilder.toArray(), "applydate desc", 1);
        // Without an earlier bill, the header fields stay empty.
        if (adjustBillArr.length > 0) {
            DynamicObject dynamicObject = adjustBillArr[0];
            this.getModel().setValue("year", dynamicObject.get("year"));
            this.getModel().setValue("currency", dynamicObject.get("currency"));
            this.getModel().setValue("multperiod", dynamicObject.get("multperiod"));
            this.getModel().setValue("budgetperiods", dynamicObject.get("budgetperiods"));
            //选择控制版本
            this.selectControlVersions();
            //修改调整周期
            adjustPeriodGroup(true);
            //切换周期则值和缓存都需要清空,不需要判断row是否为-1
            clearAdjDataWhenDimChanged(-1);
            changeBudgetData(-1);
        }
        //合计金额显示需要进行设定
        if (!isExpenseBudget()) {
            // Non-expense bills show the sum column only when periods are selected.
            DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
            this.getView().setVisible(periods.size() != 0, "adjadjustdatasum");
        }
    }

    /**
     * Selects the control version for the selected period range, skipping the lookup when there
     * are fewer than two period dates. Each version's effective and invalid times are cut to whole
     * days and tested with isDateCross against the earliest and latest dates. The version field is
     * set only when exactly one version matches, and cleared if the user has a write-permission
     * list that lacks it.
     */
    public void selectControlVersions() {
        //根据模型、业务模型及期间带出控制版本
        List<Date> periodDateList = getPeriodDateList();
        if (periodDateList.size() < 2) {
            return;
        }
        List<Date> dateList = periodDateList.stream().sorted().collect(Collectors.toList());
        Date startDate = dateList.get(0);
        Date endDate = dateList.get(dateList.size() - 1);
        List<Long> versionList = new ArrayList<>();
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        // Non-expense models also filter by business model.
        if (!this.isExpenseBudget()) {
            qfBuilder.add("bussmodel", "=", this.getBizModelId());
        }
        DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion",
                "model,version,effectivetime,invalidtime",
                qfBuilder.toArray());
        for (DynamicObject versionObj : controlVersions) {
            try {
                Date effectiveTime = (Date) versionObj.get("effectivetime");
                Date effectiveDate = null;
                // Formatting and parsing with a day pattern drops the time of day, so a version
                // effective at noon on the start date still overlaps the range.
                if (effectiveTime != null) {
                    effectiveDate = DateTimeUtils.parseDate(DateTimeUtils.format(effectiveTime, "yyyy/MM/dd"), "yyyy/MM/dd");
                }
                Date invalidTime = (Date) versionObj.get("invalidtime");
                Date invalidDate = null;
                if (invalidTime != null) {
                    invalidDate = DateTimeUtils.parseDate(DateTimeUtils.format(invalidTime, "yyyy/MM/dd"), "yyyy/MM/dd");
                }
                if (isDateCross(startDate, endDate, effectiveDate, invalidDate)) {
                    versionList.add((Long) versionObj.get("version"));
                }
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        if (versionList.size() == 1) {
            // The version is set in init mode, and the whole view is refreshed afterwards.
            this.getModel().beginInit();
            Long bizModelId = isExpenseBudget() ? 0L : this.getBizModelId();
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Version.getNumber(),
                    getModelId(), bizModelId, 0L, DimMembPermType.WRITE, true);
            // A null permission set is treated as no restriction.
            if (writePermMembIds != null && !writePermMembIds.contains(versionList.get(0))) {
                this.getModel().setValue("version", null);
            } else {
                this.getModel().setValue("version", versionList.get(0));
            }
            this.getModel().endInit();
            this.getView().updateView();
        }
    }

    public abstract List<Date> getPeriodDateList();

    /**
     * Tests whether the period range [start, end] overlaps a version's validity, counting a
     * missing effective date as time 0. With an invalid date, the ranges overlap if either end of
     * one lies inside the other. Without one, the condition reduces to effective <= end when start
     * <= end: periods Jan 1 to Mar 31 match a version effective Feb 1, but not one effective Apr
     * 1.
     */
    public boolean isDateCross(Date startDate, Date endDate, Date effectDate, Date invalidDate) {
        boolean flag = false;
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        long effectTime = 0L;
        if (effectDate != null) {
            effectTime = effectDate.getTime();
        }
        long invalidTime = 0L;
        if (invalidDate != null) {
            invalidTime = invalidDate.getTime();
            if ((startTime <= effectTime && effectTime <= endTime)
                    || (startTime <= invalidTime && invalidTime <= endTime)
                    || (effectTime <= startTime && startTime <= invalidTime)
                    || (effectTime <= endTime && endTime <= invalidTime)) {
                flag = true;
            }
        } else {
            if ((startTime <= effectTime && effectTime <= endTime)
                    || (effectTime <= startTime)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * After save and submit, the dirty flag is cleared, controls follow the new status and the
     * subclass IC visibility hook runs; submit also refreshes the approval panel. Withdrawal and
     * invalidation only refresh controls.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)) {
            //防止保存,弹出单据未修改提醒
            this.getModel().setDataChanged(false);
            changeItemStatusByFormType();
            setICVisable(-1);
        } else if ("submit".equals(opType)) {
            //防止保存,弹出单据未修改提醒
            this.getModel().setDataChanged(false);
            changeItemStatusByFormType();
            setICVisable(-1);
            setWorkFlowVisible();
        } else if ("unsubmit".equals(opType) || "invalid".equals(opType)) {
            changeItemStatusByFormType();
        }
    }

    /**
     * Hook, empty here; it receives -1 after save and submit.
     */
    public void setICVisable(int index) {}

    /**
     * Returns null when nothing is missing; callers treat a non-null list as failure.
     */
    public final List<String> checkMustInput(String operation) {
        return getAdjustValidator(operation).checkMustInput();
    }


    /**
     * 将分录行按期间展开为线性的调整明细记录，
     * 分录有变更时重建调整明细分录；序号字段存储格式为“行号:期间序号”
     */
    public void changeDataB4SaveData() {
        // Flattens the grid into hidden detail records. The property list is the dimension keys,
        // then group number, period, limit balance shown, limit balance, budget balance, budget
        // data, adjust data, final data, reason, beyond flag and ordersign. Example: 2 rows and 3
        // periods give 6 records with ordersign 0:1 through 1:3. Columns whose row period is empty
        // are skipped, and with no periods selected each row yields one record holding its
        // dimensions only.
        IDataModel dataModel = this.getModel();
        //MainEntityType是界面实体的主类型，DynamicObject、DynamicObjectCollection、DynamicProperty等动态类型都属于它模型的一部分
        MainEntityType mainType = this.getModel().getDataEntityType();
        DynamicProperty prop = mainType.getProperty(ENTRY_ENTITY);
        //通过DynamicObjectCollection，可以对分录集合进行以下操作，
        // 比如新增、插入、删除、排序、获取集合大小等，同时，还可以通过索引检索出对应的某行单据体分录数据。
        DynamicObjectCollection dataRows = (DynamicObjectCollection) prop.getValueFast(dataModel.getDataEntity(true));
        // Dimension keys without a prefix serve as hidden field names, while grid values are read
        // with the adj prefix.
        List<String> propKeys = new ArrayList<>(entryEntityKeys);
        Collections.addAll(propKeys, new String[]{"groupnum", this.getPeriodNameForGroup(), "limitbalanceshow",
                "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond", ORDER_SIGN_KEY});
        DynamicInfoCollection entryRowInfo = new DynamicInfoCollection(ResManager.loadKDString("将单据体转换为要存储的多行记录", "BaseEbAdjustBillEditPlugin_19", "epm-eb-formplugin"), propKeys.toArray(new String[1]));
        int periodSize = ((DynamicObjectCollection) dataModel.getValue(this.getPeriodNameForHead())).size();
        int propCounts = entryRowInfo.getProps().size();
        int rowNum = 0;
        // Becomes true if any row has business changes, which is one of the triggers for
        // rebuilding.
        boolean isEntryChanged = false;
        for (DynamicObject row : dataRows) {
            if (row.getDataEntityState().isBizChanged()) {
                isEntryChanged = true;
            }
            if (periodSize == 0) {
                List<Object> infoVals = new ArrayList<>(propCounts);
                for (String key : entryEntityKeys) {
                    infoVals.add(row.get("adj" + key));
                }
                entryRowInfo.addInfo(infoVals.toArray());
            } else {
                for (int i = 1; i <= periodSize; i++) {
                    List<Object> infoVals = new ArrayList<>(propCounts);
                    for (String key : entryEntityKeys) {
                        infoVals.add(row.get("adj" + key));
                    }
                    DynamicObject period = row.getDynamicObject("adj" + this.getPeriodNameForGroup() + i);
                    infoVals.add(row.get("adjgroupnum"));
                    if (period != null) {
                        infoVals.add(period);
                        infoVals.add(row.getBigDecimal("adjlimitbalanceshow" + i));
                        infoVals.add(row.getBigDecimal("adjlimitbalance" + i));
                        infoVals.add(row.getBigDecimal("adjbudgetbalance" + i));
                        infoVals.add(row.getBigDecimal("adjbudgetdata" + i));
                        infoVals.add(row.getBigDecimal("adjadjustdata" + i));
                        infoVals.add(row.getBigDecimal("adjfinaldata" + i));
                        infoVals.add(row.getString("adjadjexplain" + i));
                        infoVals.add(row.getBoolean("adjbeyond" + i));
                        // ordersign records the 0-based grid row and the 1-based period column,
                        // e.g. 1:3 for the second row's third period; addEmptyData splits it on
                        // the colon.
                        infoVals.add(rowNum + ":" + i);
                        entryRowInfo.addInfo(infoVals.toArray());
                    }
                }
            }
            row.getDataEntityState().setBizChanged(2,true);
            ++rowNum;
        }

        // 分录变更、行变更、复制新增或导出时重建调整明细
        if (isEntryChanged || this.getPageCache().get(ROW_NUM_CHANGE_CACHE) != null || this.isCopyNew() || this.getPageCache().get("exportEntry") != null) {
            // 重新对隐藏字段赋值
            dataModel.deleteEntryData(ADJ_DETAIL_ENTITY);
            // Old detail records are deleted first; new rows are then created in one batch and
            // filled by position.
            if (entryRowInfo.getValues().size() > 0) {
                dataModel.batchCreateNewEntryRow(ADJ_DETAIL_ENTITY, entryRowInfo.getValues().size());
                rowNum = 0;
                for (DynamicInfoCollection.InfoObject row : entryRowInfo.getValues()) {
                    DynamicObject newRow = dataModel.getEntryRowEntity(ADJ_DETAIL_ENTITY, rowNum++);
                    for (String key : entryRowInfo.getProps()) {
                        newRow.set(key, row.getValueByPropName(key));
                    }
                }
            }
            // The trigger flags are removed after a rebuild; with no trigger present, the hidden
            // entry is left unchanged.
            this.getPageCache().remove(ROW_NUM_CHANGE_CACHE);
            this.getPageCache().remove("exportEntry");
            this.getPageCache().remove("isCopyNew");
        }
    }

    /**
     * Header period field: multperiod for expense bills, budgetperiods otherwise.
     */
    private String getPeriodNameForHead() {
        return this.isExpenseBudget() ? "multperiod" : "budgetperiods";
    }

    /**
     * Base name of the row period field; grid fields add the adj prefix and a column number, e.g.
     * adjbudgetperiod3.
     */
    protected String getPeriodNameForGroup() {
        return this.isExpenseBudget() ? "period" : "budgetperiod";
    }

    /**
     * Deletes rows that have no dimension value and zero adjust and final amounts in every period
     * column.
     */
    private void clearEmptyRow() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection rows = dataModel.getEntryEntity(ENTRY_ENTITY);
        String key;
        if (rows.isEmpty()) {
            return;
        } else {
            // The column count comes from multperiod for both bill kinds.
            int periodSize = ((DynamicObjectCollection) dataModel.getValue("multperiod")).size();
            List<Integer> delRowIndexs = new ArrayList<>(16);
            int rowNum = 0;
            for (DynamicObject row : rows) {
                boolean isEmpty = true;
                for (String str : entryEntityKeys) {
                    key = "adj" + str;
                    if (row.get(key) != null) {
                        isEmpty = false;
                        break;
                    }
                }
                if (isEmpty) {
                    for (int i = 1; i <= periodSize; i++) {
                        if (row.getBigDecimal("adjadjustdata" + i).compareTo(BigDecimal.ZERO) != 0
                                || row.getBigDecimal("adjfinaldata" + i).compareTo(BigDecimal.ZERO) != 0) {
                            isEmpty = false;
                            break;
                        }
                    }
                }
                if (isEmpty) {
                    delRowIndexs.add(rowNum);
                }
                ++rowNum;
            }
            if (!delRowIndexs.isEmpty()) {
                int[] indexs = new int[delRowIndexs.size()];
                for (int i = 0; i < delRowIndexs.size(); i++) {
                    indexs[i] = delRowIndexs.get(i);
                }
                // Rows are deleted in one call after the scan, so the indices collected during the
                // scan stay valid.
                dataModel.deleteEntryRows(ENTRY_ENTITY, indexs);
            }
        }
    }

    // 构建自定义维度信息
    public void buildCustomDimInfo(int index) {

    }

    // 根据所选期间调整分录的期间组列
    public void adjustPeriodGroup(boolean needClearData) {
        // Rebuilds the period columns from the selected header periods. Column n gets the n-th
        // period's name as its header, and balance columns are shown according to the cached
        // flags. The budget balance becomes a link only when it is shown, control dimensions exist
        // and the bill is neither passed nor discarded. With needClearData, the row period fields
        // of all getPeriodGroupCounts() groups are cleared first, then set to the selected periods
        // by position.
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get("isShowBudgetBalance"));
        boolean isShowLimitBalance = Boolean.parseBoolean(this.getPageCache().get("isShowLimitBalance"));
        boolean isExistControlDim = Boolean.parseBoolean(this.getPageCache().get("isExistControlDim"));
        String billStatus = (String) this.getModel().getValue("billstatus");
        boolean isAuditOrDisCard = AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) ||
                AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus);
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection periods = this.isExpenseBudget() ? (DynamicObjectCollection) this.getModel().getValue("multperiod") :
                (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
        int rowCount = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if (needClearData) {
            for (int j = 0; j < rowCount; j++) {
                DynamicObject row = dataModel.getEntryRowEntity(ENTRY_ENTITY, j);
                for (int i = 1; i <= this.getPeriodGroupCounts(); i++) {
                    row.set("adj" + this.getPeriodNameForGroup() + i, null);
                }
            }
        }
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        int num = 1;
        List<String> groupNums = new ArrayList<>(16);
        // Period info holding id, number, name and order, cached at the end for getCachePeriodInfo
        // and changeBudgetData.
        DynamicInfoCollection periodInfos = new DynamicInfoCollection(
                ResManager.loadKDString("多选期间信息-id,编码，名称，序号", "BaseEbAdjustBillEditPlugin_20",
                        "epm-eb-formplugin"),
                new String[]{"id", "number", "name", "order"});
        for (DynamicObject period : periods) {
            String name = period.getString("fbasedataid.name");
            String id = period.getString("fbasedataid.id");
            String number = period.getString("fbasedataid.number");
            // order is the 1-based position and matches the column suffix.
            periodInfos.addInfo(new Object[]{id, number, name, num});
            groupNums.add("adjperiodgroup" + num);
            if (needClearData) {
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject row = dataModel.getEntryRowEntity(ENTRY_ENTITY, i);
                    //有预选期间使用多选期间与序号来关联设置期间
                    row.set("adj" + this.getPeriodNameForGroup() + num, period.get("fbasedataid"));
                }
            }
            this.getView().setVisible(isShowBudgetBalance, new String[]{"adjbudgetbalance" + num});
            this.getView().setVisible(isShowLimitBalance, new String[]{"adjlimitbalanceshow" + num});
            this.getView().setVisible(false, new String[]{"adjbeyond" + num});
            this.getView().setVisible(false, new String[]{"adjlimitbalance" + num});
            grid.setColumnProperty("adjperiodgroup" + num, "header", new LocaleString(name));
            // The link is turned off explicitly in the other cases, so a column that was a link
            // before loses it.
            if (isShowBudgetBalance && isExistControlDim && !isAuditOrDisCard) {
                grid.setColumnProperty("adjbudgetbalance" + num, "ln", Boolean.TRUE);
            } else {
                grid.setColumnProperty("adjbudgetbalance" + num, "ln", Boolean.FALSE);
            }
            num++;
        }
        this.getView().updateView(ENTRY_ENTITY);
        // 控制期间组列的显示
        invokeControlMethod(groupNums);
        // The sum column is shown only when at least one period is selected.
        this.getView().setVisible(groupNums.size() != 0, new String[]{"adjadjustdatasum"});
        //缓存多选期间
        this.getPageCache().put(PERIODS_INFO_CACHE, SerializationUtils.serializeToBase64(periodInfos));
    }

    /**
     * Sends one visible call to the grid client, listing the used period groups as visible and,
     * when fewer than getPeriodGroupCounts() are used, the remaining ones as hidden. Example: 3
     * selected periods out of 36 show adjperiodgroup1 to 3 and hide 4 to 36.
     */
    private void invokeControlMethod(List<String> groupNums) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> args = new HashMap<>(16);
        Map<String, Object> argTrueVals = new HashMap<>(16);
        argTrueVals.put("vi", true);
        argTrueVals.put("k", groupNums.toArray());
        args.put("o", "s");
        //只有当期间金额数小于期间组总数，才补全一次false对象，否则没有
        if (groupNums.size() < this.getPeriodGroupCounts()) {
            Map<String, Object> argFalseVals = new HashMap<>(16);
            argFalseVals.put("vi", false);
            List<String> falseKeys = new ArrayList<>(this.getPeriodGroupCounts() - groupNums.size());
            for (int i = groupNums.size() + 1; i <= this.getPeriodGroupCounts(); i++) {
                falseKeys.add("adjperiodgroup" + i);
            }
            argFalseVals.put("k", falseKeys.toArray());
            args.put("v", new Object[]{argTrueVals, argFalseVals});
        } else {
            args.put("v", new Object[]{argTrueVals});
        }
        // The map is wrapped as a JSON object and passed as the single argument of the grid's
        // visible method.
        JSONObject jsonObj = new JSONObject(args);
        clientViewProxy.invokeControlMethod(ENTRY_ENTITY, "visible", new Object[]{new Object[]{jsonObj}});
    }

    /**
     * Before adjustPeriodGroup has cached anything, this returns an empty collection with the same
     * columns, so changeBudgetData finds no periods and stops.
     */
    public DynamicInfoCollection getCachePeriodInfo() {
        String periodStr = this.getPageCache().get(PERIODS_INFO_CACHE);
        DynamicInfoCollection periodInfos;
        if (periodStr == null) {
            periodInfos = new DynamicInfoCollection(
                    ResManager.loadKDString("多选期间信息-id,编码，名称，序号", "BaseEbAdjustBillEditPlugin_20",
                            "epm-eb-formplugin"),
                    new String[]{"id", "number", "name", "order"});
        } else {
            periodInfos = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(periodStr);
        }
        return periodInfos;
    }

    // 更新获取并填充对应用户表单用户信息
    public void updateUserInfoObject() {
        IDataModel dataModel = this.getModel();
        BasicInfoHelper.setFormInfo(dataModel, this.getView(), true);
    }


    /**
     * Shows the applier's name, phone and avatar, plus position, company and department, in the
     * header labels. With no applier, a tip is shown and the labels are left as they were; a
     * missing company or department leaves its label unchanged.
     */
    public void updateUserInfoShow() {
        IDataModel dataModel = this.getModel();
        DynamicObject object = (DynamicObject) dataModel.getValue("applier");
        if (object == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取用户信息失败。", "BaseEbAdjustBillEditPlugin_22", "epm-eb-formplugin"));
            return;
        }
        Label label = this.getControl("appliertag");
        label.setText(object.getString("name"));
        label = this.getControl("userphone");
        label.setText(object.getString("phone"));
        Image pic = this.getControl("userpic");
        Long userId = object.getLong("id");
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // Avatar paths are requested for the single applier id, and the map value for that id
        // becomes the picture URL.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, Boolean.TRUE);
        pic.setUrl(userPics.get(userId));
        label = this.getControl("positiontag");
        label.setText((String) dataModel.getValue("position"));
        label = this.getControl("companytag");
        object = (DynamicObject) dataModel.getValue("company");
        if (object != null) {
            label.setText(object.getString("name"));
        }
        object = (DynamicObject) dataModel.getValue("department");
        label = this.getControl("departmenttag");
        if (object != null) {
            label.setText(object.getString("name"));
        }
    }

    /**
     * Opening an existing bill runs these steps in order. Key lists are set by model type and the
     * balance flags are cached, because adjustPeriodGroup reads them. User labels follow, then
     * missing per-period detail records are filled before the grid is back-filled from the hidden
     * entry. Styles, F7 visibility and the adjust cache come next, and dataChange=false tells
     * afterBindData to clear the dirty flag raised by this work.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        LogStats stats = new LogStats("adjustBill-afterLoadData-log:");
        stats.addInfo("adjustBill-afterLoadData-start.");
        //维度与变量初始化
        if (AdjustUtil.isEBModel(this.getModelId())) {
            this.entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
            this.periodGroupKeys = new String[]{"period", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            this.periodKey = "period";
        } else {
            this.entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
            this.periodGroupKeys = new String[]{"budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            this.periodKey = "budgetperiod";
        }
        boolean isEbParam = this.isExpenseBudget() || AdjustUtil.isBGModel(this.getModelId());
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(getModelId(), this.getFormType(), isEbParam);
        this.getPageCache().put(IS_SHOW_BUDGET_BALANCE, isShowBudgetBalance ? "true" : "false");
        boolean isShowLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(getModelId(), this.getFormType(), isEbParam);
        this.getPageCache().put(IS_SHOW_LIMIT_BALANCE, isShowLimitBalance ? "true" : "false");
        if ((isShowBudgetBalance || isShowLimitBalance) && !isExpenseBudget()) {
            putControlDimCache();
        }
        // 更新用户显示信息
        updateUserInfoShow();
        stats.add("updateUserInfoShow end.");
        //补全缺失期间的调整明细
        this.addEmptyData();
        //修改调整周期
        adjustPeriodGroup(false);
        stats.add("adjustPeriodGroup end.");
        updateDataAfterOpen();
        stats.add("updateDataAfterOpen end.");
        //隐藏字段填充,只要打开就得执行
        backFillData(false);
        stats.add("backFillData end.");
        checkAllAdjDataStyle();
        setF7Visible();
        this.cachePeriodAdjustDataMap();
        stats.add("cachePeriodAdjustDataMap end.");
        this.getPageCache().put("dataChange", "false");
        stats.addInfo("adjustBill-afterLoadData-end.");
        log.info(stats.toString());
    }

    /**
     * Runs the reason and style pass over all rows and all cached period columns, using one shared
     * column list for every row.
     */
    private void checkAllAdjDataStyle() {
        int periodCount = getCachePeriodInfo().getValues().size();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        Map<Integer, List<String>> position = new HashMap<>(16);
        List<String> colNums = new ArrayList<>(10);
        for (int i = 1; i <= periodCount; i++) {
            colNums.add(String.valueOf(i));
        }
        for (int i = 0; i < rowCount; i++) {
            position.put(i, colNums);
        }
        checkReasonAndSetStyle(position);
    }

    /**
     * 如果明细源数据中缺少了某个期间的数据，此时从本单据中重新生成这部分信息
     */
    private void addEmptyData() {
        // Completes the hidden entry so that each row found there has a record for each selected
        // period. Records are grouped by the row part of ordersign. For each missing period
        // number, a record is added that copies the dimension fields and group number of the first
        // record seen for that row, with the period set by position. Example: 3 periods with
        // records 0:1 and 0:3 produce a new 0:2. Amount fields of new records are left unset.
        DynamicObject billEntity = this.getModel().getDataEntity();
        DynamicObjectCollection adjDetail = billEntity.getDynamicObjectCollection("adjdetailentity");
        //记录每一行的数据
        Map<String, Set<Integer>> rowPeriodGroupCount = new HashMap<>(16);
        //指定行的固定字段数据
        Map<String, DynamicObject> rowData4Copy = new HashMap<>(16);
        for (DynamicObject row : adjDetail) {
            String orderSign = row.getString(ORDER_SIGN_KEY);
            // Records without an ordersign are ignored.
            if (!StringUtils.isNotEmpty(orderSign)) {
                continue;
            }
            String rowNum = orderSign.split(":")[0];
            String periodOrder = orderSign.split(":")[1];
            if (!rowData4Copy.containsKey(rowNum)) {
                rowData4Copy.put(rowNum, row);
            }
            Set<Integer> countNum = rowPeriodGroupCount.computeIfAbsent(rowNum, key -> new HashSet<>(16));
            countNum.add(Integer.valueOf(periodOrder));
        }
        List<DynamicObject> periodObjs = loadPeriodObjs();
        for (Map.Entry<String, Set<Integer>> groupCount : rowPeriodGroupCount.entrySet()) {
            String rowNum = groupCount.getKey();
            Set<Integer> countNum = groupCount.getValue();
            DynamicObject copySource = rowData4Copy.get(rowNum);
            // 覆盖度判断,判断是否存在空数据的行
            if (countNum.size() != periodObjs.size() && copySource != null) {
                for (int i = 1; i <= periodObjs.size(); i++) {
                    if (!countNum.contains(i)) {
                        DynamicObject newRow = adjDetail.addNew();
                        for (String key : this.entryEntityKeys) {
                            newRow.set(key, copySource.get(key));
                        }
                        newRow.set("groupnum", copySource.get("groupnum"));
                        newRow.set(ORDER_SIGN_KEY, rowNum + ":" + i);
                        // periodObjs is in header order, so period i is element i-1.
                        newRow.set(this.periodKey, periodObjs.get(i - 1));
                    }
                }
            }

        }
    }

    /**
     * Calls convertToAdjustEntity with needQuery and then refreshes the grid; in edit status the
     * dirty flag is cleared.
     */
    public void backFillData(boolean needQuery) {
        convertToAdjustEntity(needQuery);
        this.getView().updateView(ENTRY_ENTITY);
        if (this.getView().getFormShowParameter().getStatusValue() == OperationStatus.EDIT.getValue()) {
            //防止保存,弹出单据未修改提醒
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Loads the selected period members from the cache by id and returns them in header order. The
     * entity is the Period tree model for expense bills and BudgetPeriod otherwise. An id that is
     * not found yields a null entry at its position.
     */
    private List<DynamicObject> loadPeriodObjs() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue(this.getPeriodNameForHead());
        List<Long> ids = new ArrayList<>(periods.size());
        periods.forEach((info) -> {
            ids.add(info.getLong("fbasedataid.id"));
        });
        String entityKey = this.isExpenseBudget() ? SysDimensionEnum.Period.getMemberTreemodel() :
                SysDimensionEnum.BudgetPeriod.getMemberTreemodel();
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ids.toArray(),
                entityKey);
        //排序统一
        List<DynamicObject> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            result.add(objs.get(id));
        }
        return result;
    }


    /**
     * Hook, empty here, run by afterLoadData after the period columns are built and before the
     * grid is back-filled.
     */
    public void updateDataAfterOpen() {
        //执行到这一步说明全部的数据都已经加载完成，开始对其进行优化展示或联动赋值，每个子类自己实现
    }


    /**
     * Recomputes completed rows for the grid or, when given adjdetailentity, for the hidden entry.
     * A row is complete when every dimension key has a value, ignoring custom dimensions absent
     * from the custom info, and grid rows also record their dimension string. The result replaces
     * CompletedRowNum, which is set to null when no row is complete. With no rows at all, the
     * caches are left as they were.
     */
    public void checkRowsCompleted(String entryEntity) {
        // 校验完整行数据,并更新完整行NUM
        boolean needReplace = "adjdetailentity".equals(entryEntity);

        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryEntity);
        if (!rows.isEmpty()) {
            Set<Integer> rowNums = new HashSet<>(rows.getRowCount());
            DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
            List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");
            int rowNum = 0;
            Map<Integer, String> rowDimMap = new HashMap<>(16);
            for (DynamicObject row : rows) {
                boolean completed = true;
                for (String key : this.entryEntityKeys) {
                    key = "adj" + key;
                    if (key.contains("customdim") && !customDimKeys.contains(key)) {
                        continue;
                    }
                    if (needReplace) {
                        // Hidden fields have no adj prefix: adjcustomdim1 becomes customdim1.
                        key = key.replace("adj", "");
                    }
                    if (row.get(key) == null) {
                        completed = false;
                        break;
                    }
                }
                if (completed) {
                    if (!needReplace) {
                        String rowDims = getDimMemsForRow(row);
                        if (StringUtils.isNotEmpty(rowDims)) {
                            rowDimMap.put(rowNum, rowDims);
                        }
                    }
                    rowNums.add(rowNum);
                }
                ++rowNum;
            }
            // The dimension map is written only when some row produced a string; otherwise any
            // earlier map remains.
            if (!rowDimMap.isEmpty()) {
                this.getPageCache().put(COMPLETED_ROW_DIMS_CACHE, SerializationUtils.serializeToBase64(rowDimMap));
            }
            if (!rowNums.isEmpty()) {
                this.updateCompletedRowNum(false, false, rowNums.toArray(new Integer[1]));
            } else {
                this.getPageCache().put("CompletedRowNum", null);
            }
        }

    }

    //标记数据变更已缓存,执行过填充值的方法或批量删除行的方法后，不再响应propertyChanged事件
    public boolean needResponseTheChanged() {
        // Defaults to true: only the stored string false switches responses off.
        boolean result = true;
        String responseTheChanged = this.getPageCache().get(NEED_RESPONSE_THE_CHANGED_CACHE);
        if ("false".equals(responseTheChanged)) {
            result = false;
        }
        return result;
    }

    /**
     * 更新标记，当前状态是否要开启数值变更时的联动响应，或数值变更时是否立刻联动更新数据
     *
     * @param need 是否响应
     */
    public void setResponseTheChanged(boolean need) {
        // Stored in the page cache as the string true or false.
        String responseTheChanged = String.valueOf(need);
        this.getPageCache().put(NEED_RESPONSE_THE_CHANGED_CACHE, responseTheChanged);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    /**
     * The admin-mode check runs first, with btn_close exempt. Copy requires selected grid rows,
     * and submit requires the adjust reasons to pass. btn_dumped is always cancelled and replaced
     * by a confirmation; a Yes answer runs the invalid operation in confirmCallBack.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("btn_close"));
        String key = evt.getItemKey();
        this.isCopy = "btn_copy".equals(key);
        if (isCopy) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的分录行。", "BgCenterSchemeListPlugin_24",
                        "epm-eb-formplugin"));
            }
        } else if (BTN_SUBMIT.equals(key)) {
            String error = getAdjustValidator("submit").checkAdjustReason();
            if (StringUtils.isNotEmpty(error)) {
                evt.setCancel(true);
                this.getView().showTipNotification(error);
            }
        } else if ("btn_dumped".equals(key)) {
            this.getView().showConfirm(ResManager.loadKDString("废弃后，记录将无法恢复。确定要废弃该记录吗？", "AdjustBillListPlugin_35", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("invalidConfirm", this));
            evt.setCancel(true);
        }
    }

    /**
     * After a row copy, breaks a duplicate combination by clearing one field of the new row. For
     * expense bills it clears the last custom dimension, or the account when there are no custom
     * dimensions. For others it clears the last custom dimension of the account's dataset, or the
     * metric when there are none. A non-expense row whose account is not in the cache is left
     * unchanged without a tip.
     */
    protected void copyCheckSameRow(int rowIndex) {
        IModelCacheHelper modelCacheHelper = this.getModelCache(this.getModelId());
        int resultRow = checkRowDimsRepetitive(rowIndex);
        if (resultRow != -1) {
            //如果重复,则需要清数据
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            DynamicObject account = entryRowEntity.getDynamicObject("adjaccount");
            if (isExpenseBudget()) {
                DynamicInfoCollection customDims = this.getCustomDimsInfo();
                List<Object> customDimCtlKeys = customDims.getAllValOfOneProp("controlkey");
                if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                    this.getModel().setValue((String) customDimCtlKeys.get(customDimCtlKeys.size() - 1), null, rowIndex);
                } else {
                    this.getModel().setValue("adjaccount", null, rowIndex);
                }
            } else {
                if (account != null) {
                    Long accountId = account.getLong("id");
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                    if (accountMember == null) {
                        return;
                    }
                    Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                    DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(this.getCustomDimsInfoCache(), this.getModelId(), datasetId);
                    List<Object> customDimCtlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                    if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                        this.getModel().setValue((String) customDimCtlKeys.get(customDimCtlKeys.size() - 1), null, rowIndex);
                    } else {
                        this.getModel().setValue("adjmetric", null, rowIndex);
                    }
                }
            }
            this.getView().showTipNotification(ResManager.loadResFormat("第%1行已存在相同的维度组合。", "BaseEbAdjustBillEditPlugin_new_01", "epm-eb-formplugin", resultRow + 1));
        }
    }

    /**
     * Keeps row-indexed caches consistent after deletion. Each deleted index is removed from the
     * completed rows and the dimension map, and higher indices shift down by one: map keys {0, 2,
     * 3} after deleting row 2 become {0, 2}, with row 3's string now at 2. The row-change flag
     * then forces the next flattening to rebuild the hidden entry, and all rows are refetched.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        int[] delRowNums = e.getRowIndexs();
        String sameDimRowCache = this.getPageCache().get(COMPLETED_ROW_DIMS_CACHE);
        Map<Integer, String> rowDimMap = null;
        if(StringUtils.isNotEmpty(sameDimRowCache)) {
            rowDimMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(sameDimRowCache);
        }
        for (int delRowNum : delRowNums) {
            this.updateCompletedRowNum(true, true, delRowNum);
            // The shifted map is computed from the map read before the loop.
            if (rowDimMap != null && !rowDimMap.isEmpty()) {
                Map<Integer, String> newRowDimMap = new HashMap<>(16);
                for (Map.Entry<Integer, String> entry : rowDimMap.entrySet()) {
                    int rowNum = entry.getKey();
                    if (rowNum == delRowNum) {
                        continue;
                    } else if (rowNum > delRowNum) {
                        rowNum = rowNum - 1;
                    }
                    newRowDimMap.put(rowNum, entry.getValue());
                }
                this.getPageCache().put(COMPLETED_ROW_DIMS_CACHE, SerializationUtils.serializeToBase64(newRowDimMap));
            }
        }
        //行变更缓存
        this.getPageCache().put(ROW_NUM_CHANGE_CACHE, "true");
        //只要删除行，需要进行重新取数
        changeBudgetData(-1);
    }

    /**
     * Builds the F7 filter for a dimension field: leaf members of the model above level 1, plus a
     * rule per field. Custom fields filter by their dimension number, entity excludes RatePreset,
     * version excludes actual versions, and year keeps members under Year!AllYear!. Change type
     * excludes Occupation, Execute, ActualChanges and DataIntegration, and for BGMD models also
     * the leaves under ActualChanges. Without a model it throws.
     */
    public QFilter getDimQFilter(String ctrlKey) {
        long modelId = this.getModelId();
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系",
                    "BaseEbAdjustBillEditPlugin_25", "epm-eb-formplugin"));
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("level", ">", 1);
        qf.and(new QFilter("isleaf", "=", true));
        String dimNum = getCurrentDimNum(ctrlKey);
        if (ctrlKey.contains("custom")) {
            qf.and(new QFilter("dimension.number", "=", dimNum));
        } else if ("adjentity".equals(ctrlKey)) {
            qf.and(new QFilter("number", "!=", "RatePreset"));
        } else if ("version".equals(ctrlKey)) {
            qf.and("isactual", "!=", "1");
        } else if ("year".equals(ctrlKey)) {
            qf.and("longnumber", "like", "Year!AllYear!%");
        } else if ("changetype".equals(ctrlKey)) {
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            noIn.add("DataIntegration");
            // The business model's view ids per dimension are used to find the ActualChanges
            // member.
            Map<String, Long> viewIds = this.getModelCache(modelId).getViewsByBusModel(this.getBizModelId());
            //判断模型是否是发布后的大表模型,发布后大表模型不允许选择父节点ActualChanges以及其子节点;
            Member actualChangesMember = this.getModelCache(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(), viewIds.get(SysDimensionEnum.ChangeType.getNumber()), "ActualChanges");
            if (ModelServiceHelper.isBGMDModel(modelId) && null != actualChangesMember) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }
            qf.and(new QFilter("number", "not in", noIn));
        }
        return qf;
    }

    /**
     * Lighter variant that returns only the field-specific rules as a list. It adds no model,
     * level or leaf conditions, nothing for custom fields or year, and its change-type rule omits
     * DataIntegration.
     */
    public List<QFilter> getDimQFilters(String ctrlKey) {
        QFBuilder builder = new QFBuilder();
        long modelId = this.getModelId();
        if (!ctrlKey.contains("custom")) {
            if ("adjentity".equals(ctrlKey)) {
                builder.add("number", "!=", "RatePreset");
            } else if ("version".equals(ctrlKey)) {
                builder.add("isactual", "!=", "1");
            } else if ("year".equals(ctrlKey)) {
                // 年份不加过滤
            } else if ("changetype".equals(ctrlKey)) {
                Set<String> noIn = new HashSet<>();
                noIn.add("Occupation");
                noIn.add("Execute");
                noIn.add("ActualChanges");
                Map<String, Long> viewIds = this.getModelCache(modelId).getViewsByBusModel(this.getBizModelId());
                //判断模型是否是发布后的大表模型,发布后大表模型不允许选择父节点ActualChanges以及其子节点;
                Member actualChangesMember = this.getModelCache(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(), viewIds.get(SysDimensionEnum.ChangeType.getNumber()), "ActualChanges");
                if (ModelServiceHelper.isBGMDModel(modelId) && null != actualChangesMember) {
                    List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    noIn.addAll(actualChangesLeafMemNumbers);
                }
                builder.add("number", "not in", noIn);
            }
        }
        return builder.toList();
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return this.getCurrentDimNum(controlKey);
    }

    /**
     * Resolves the dimension number for a control key. Custom keys are looked up by controlkey in
     * the cached custom info, or in fresh info when no cache exists. Other keys are matched
     * against each system dimension whose lower-cased number the key contains; when several match,
     * the last one in enum order wins.
     */
    protected String getCurrentDimNum(String ctrlKey) {
        String dimNum = null;
        if (ctrlKey.contains("custom")) {
            String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
            DynamicInfoCollection customDims = null;
            if (StringUtils.isEmpty(customDimStr)) {
                customDims = this.getCustomDimsInfoCache();
            } else {
                customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            }
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
        } else {
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (ctrlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                }
            }
        }
        return dimNum;
    }

    /**
     * Delegates to getCustomDimsInfo and does not read the page cache.
     */
    public DynamicInfoCollection getCustomDimsInfoCache() {
        return this.getCustomDimsInfo();
    }

    public abstract DynamicInfoCollection getCustomDimsInfo();

    /**
     * Reads the model field, returning 0 when none is set, which getDimQFilter treats as missing.
     */
    @Override
    public Long getModelId() {
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Returns 0 when no business model is chosen.
     */
    public Long getBizModelId() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    /**
     * Created on the first getModelCache call with that call's model id and reused afterwards,
     * whatever id is passed later.
     */
    private IModelCacheHelper modelCacheHelper = null;

    public IModelCacheHelper getModelCache(Long modelId) {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    /**
     * Returns true when the bill fails the adjustment check; beforeDoOperation then cancels the
     * submit.
     */
    public abstract boolean checkAdjustment(String operation);


    /**
     * Double-clicking an adjust cell opens the reason dialog for that period. A zero amount shows
     * a tip instead. The dialog is locked when the bill is not a draft, and any existing reason is
     * passed in. The answer returns under adjexplain and is written by changeRowAdjReason.
     */
    public void cellDoubleClick(CellClickEvent evt) {
        String fieldName = evt.getFieldKey();
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (fieldName.startsWith("adjadjustdata")) {
            int rowNum = evt.getRow();
            // Field names without digits are ignored.
            String order = fieldName.replaceAll("[^0-9]", "");
            if (StringUtils.isEmpty(order)){
                return;
            }
            BigDecimal adjustdata = (BigDecimal) this.getModel().getValue("adjadjustdata" + order, rowNum);
            if (adjustdata.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写调整数，再添加调整原因。",
                        "BaseEbAdjustBillEditPlugin_26", "epm-eb-formplugin"));
                return;
            }
            String reason = (String) this.getModel().getValue("adjadjexplain" + order, rowNum);
            FormShowParameter formShow = new FormShowParameter();
            formShow.setFormId("eb_adjustreason_show");
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            formShow.setCloseCallBack(new CloseCallBack(this, "adjexplain"));
            if (billStatus != null && !"A".equals(billStatus)) {
                formShow.setCustomParam("lock", "true");
            }
            if (!"".equals(reason)) {
                formShow.setCustomParam("reason", reason);
            }
            this.getView().showForm(formShow);
        }
    }

    /**
     * Dispatches returning dialogs: reasons; the adjust collect import under entryWin, which
     * rebuilds rows and rechecks permissions; department switch; grid import; and multi-select F7
     * results for grid dimension fields.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        if ("adjexplain".equals(actionKey)) {
            Object reason = closedCallBackEvent.getReturnData();
            if (reason != null) {
                String reasonStr = String.valueOf(reason).trim();
                changeRowAdjReason(reasonStr);
            }
        } else if ("entryWin".equals(actionKey)) {
            // 导入返回之后重构行
            Map<String, DynamicObjectCollection> entryWinMap = (Map<String, DynamicObjectCollection>) closedCallBackEvent.getReturnData();
            if (entryWinMap != null) {
                for (Map.Entry<String, DynamicObjectCollection> entry : entryWinMap.entrySet()) {
                    if ("import".equals(entry.getKey())) {
                        initEntityRow(entry.getValue());
                        List<String> errors = getAdjustValidator("import").checkDimPerm();
                        if (CollectionUtils.isNotEmpty(errors)) {
                            this.getView().showErrorNotification(String.join("\n", errors));
                            return;
                        }
                    }
                }
            }
        } else if ("switchdept".equals(actionKey)) {
            String data = (String) closedCallBackEvent.getReturnData();
            if (data != null) {
                IDataModel dataModel = this.getModel();
                // The department list returns JSON, which is turned into a map for
                // BasicInfoHelper.
                Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
                BasicInfoHelper.setFormInfo(dataModel, this.getView(), dataMap);
            }
        } else if ("importEntryEntity".equals(actionKey)) {
            Object returnDataObj = closedCallBackEvent.getReturnData();
            if (returnDataObj == null) {
                return;
            }
            this.updateEntryShowAfterImport(returnDataObj);
            // After an import, the adjust cache is rebuilt from the new grid amounts.
            this.cachePeriodAdjustDataMap();
        }else if (this.isEntryGridKey(actionKey)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(returnData)) {
                backMultipleSelect(returnData, actionKey);
            }
        }
    }

    /**
     * 判断actionKey是否是分录字段
     * @param actionKey 字段标识
     * @return 是否为分录维度字段
     */
    protected boolean isEntryGridKey(String actionKey) {
        // Removes every adj occurrence and compares the remainder ignoring case, so adjentity
        // matches a key Entity.
        String key = actionKey.replace("adj", "");
        for (String entryEntityKey : this.entryEntityKeys) {
            if (key.equalsIgnoreCase(entryEntityKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a multi-selection from a grid F7. The first choice goes into the first selected row,
     * and each further choice gets a new row inserted below it that copies the original row's
     * dimensions. Example: selecting row 2 and picking A, B and C puts A in row 2, B in row 3 and
     * C in row 4. For account selections, custom dimensions are copied only if they belong to the
     * new account's dataset, while entity and metric are copied as well.
     */
    private void backMultipleSelect(ListSelectedRowCollection returnData , String dimensionKey){
        IModelCacheHelper modelCacheHelper = this.getModelCache(this.getModelId());
        EntryGrid control = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        int selectRow = selectRows[0];
        this.getModel().setValue(dimensionKey, returnData.get(0).getPrimaryKeyValue(), selectRow);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);
        String dimensionNumber = dimensionKey.replace("adj", "");
        boolean backAccount = false;
        DynamicInfoCollection customDimInfo = null;
        Set<Long> ids = new HashSet<>(16);
        if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimensionNumber)) {
            backAccount =true;
            customDimInfo = this.getCustomDimsInfoCache();
        }
        if (returnData.size() > 1) {
            // The first choice is already applied, so it is removed before the loop.
            returnData.remove(0);
            for (int i = 0; i < returnData.size(); i++) {
                ListSelectedRow returnDatum = returnData.get(i);
                int newEntryRow = this.getModel().insertEntryRow("entryentity", selectRow+1+i);
                // updateCache is called after each insert, before values are written to the new
                // row.
                this.getModel().updateCache();

                List<String> keys = new ArrayList<>(this.entryEntityKeys);
                if (backAccount) {
                    Member member = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber())
                            .getMember(null, IDUtils.toLong(returnDatum.getPrimaryKeyValue()));
                    Long datasetId = member.getDatasetId();
                    List<Dimension> dimensionList = new ArrayList<>(10);
                    // An account without a dataset falls back to all model dimensions.
                    if (IDUtils.isNull(datasetId)) {
                        dimensionList = modelCacheHelper.getDimensionList();
                    } else {
                        dimensionList = modelCacheHelper.getDimensionList(datasetId);
                    }
                    ids = dimensionList.stream()
                            .filter(dimension -> !dimension.isPreset())
                            .map(BaseCache::getId)
                            .collect(Collectors.toSet());
                }
                for (String entryEntityKey : keys) {
                    String key = "adj" + entryEntityKey;
                    if (entryEntityKey.equalsIgnoreCase(dimensionNumber)) {
                        this.getModel().setValue(dimensionKey, returnDatum.getPrimaryKeyValue(), newEntryRow);
                    } else if ("Entity".equals(entryEntityKey) || "Metric".equals(entryEntityKey) || !backAccount) {
                        this.getModel().setValue(key, entryRowEntity.get(key), newEntryRow);
                    } else if (customDimInfo != null) {
                        for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                            String controlKey = (String) info.getValueByPropName("controlkey");
                            if (controlKey.equals(key)) {
                                String id = (String) info.getValueByPropName("id");
                                if (ids.contains(IDUtils.toLong(id))) {
                                    this.getModel().setValue(key, entryRowEntity.get(key), newEntryRow);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges imported detail records into the hidden entry. returnData holds data, a map from file
     * row index to record, and hasError. A record must use a selected period and a combination
     * that occurs once in the file. New combinations are appended with the next seq, and existing
     * ones are replaced, keeping their seq, when the member permission check passes. Error rows
     * are reported as index + 3. If errors exist and nothing was appended, the import stops;
     * otherwise the bill is rebuilt, numbered if needed and saved.
     */
    protected void updateEntryShowAfterImport(Object returnDataObj) {
        if (AdjustUtil.isEBModel(this.getModelId())) {
            this.entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
            this.periodGroupKeys = new String[]{"period", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            this.periodKey = "period";
        } else {
            this.entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
            this.periodGroupKeys = new String[]{"budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            this.periodKey = "budgetperiod";
        }
        if (returnDataObj == null) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        Object data = returnData.get("data");
        Object hasErrorStr = returnData.get("hasError");
        boolean hasError = Boolean.parseBoolean(hasErrorStr.toString());
        if (data == null) {
            return;
        }
        // Flattens the grid first, so the hidden entry matches what is shown before the merge.
        this.changeDataB4SaveData();
        Map<Integer, DynamicObject> detailObjMap = ((Map<Integer, DynamicObject>) data);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String periodsKey = "budgetperiods";
        String periodKey = "budgetperiod.id";
        if (AdjustUtil.isEBModel(this.getModelId())) {
            periodKey = "period.id";
            periodsKey = "multperiod";
        }
        Set<Long> periodIds = getAllPeriodNumber(dataEntity, periodsKey);
        Map<String, Dimension> customDimMap = AdjustImpExpUtil.getCustomDimMap(this.getModelId(), this.getBizModelId());
        DynamicObjectCollection adjdetailentity = dataEntity.getDynamicObjectCollection("adjdetailentity");
        // 获取行数据、去重用
        Map<String, DynamicObject> customDimObjMap = new HashMap<>(adjdetailentity.size());
        // Existing records are indexed by their combination string for matching.
        for (DynamicObject dynamicObject : adjdetailentity) {
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(dynamicObject, this.getModelId(), customDimMap, this.isShowIC());
            customDimObjMap.put(rowCustomDim, dynamicObject);
        }
        // seq 为导入数据的起始序号
        int seq = adjdetailentity.size();
        // beginSize keeps the starting count. seq grows only for appended records, so the outcome
        // messages compare appended records, not replacements.
        int beginSize = seq;
        Map<Integer, Set<String>> errorRow = new HashMap<>(detailObjMap.size());
        Map<String, List<Integer>> fileCustomDimMap = AdjustImpExpUtil.getRowCustomDimMap(detailObjMap, this.getModelId(), customDimMap, this.isShowIC());
        for (Map.Entry<Integer, DynamicObject> entry : detailObjMap.entrySet()) {
            DynamicObject value = entry.getValue();
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(value, this.getModelId(), customDimMap, this.isShowIC());

            long periodId = value.getLong(periodKey);
            if (!periodIds.contains(periodId)) {
                String errorMsg = ResManager.loadKDString("请选择单据体内所选期间。", "BaseEbAdjustBillEditPlugin_32", "epm-eb-formplugin");
                Set<String> errorMsgSet = new HashSet<>(1);
                errorMsgSet.add(errorMsg);
                //错误行号为数据行索引加3
                errorRow.put(entry.getKey() + 3, errorMsgSet);
                continue;
            }
            // Number of file rows with the same combination; any count other than one is rejected.
            List<Integer> integers = fileCustomDimMap.get(rowCustomDim);
            if (!customDimObjMap.containsKey(rowCustomDim)) {
                if (integers == null || integers.size() != 1) {
                    String errorMsg = ResManager.loadKDString("文件中存在相同维度组合数据。", "BaseEbAdjustBillEditPlugin_33", "epm-eb-formplugin");
                    Set<String> errorMsgSet = new HashSet<>(1);
                    errorMsgSet.add(errorMsg);
                    errorRow.put(entry.getKey() + 3, errorMsgSet);
                    continue;
                }
                // 新增行
                if (this.checkImportMemberPerm(dataEntity, value, errorRow, Sets.newHashSet(), entry.getKey())) {
                    seq++;
                    value.set("seq", seq);
                    adjdetailentity.add(value);
                }
            } else {
                if (integers == null || integers.size() != 1) {
                    String errorMsg = ResManager.loadKDString("单据分录中存在相同的维度组合数据。", "BaseEbAdjustBillEditPlugin_34", "epm-eb-formplugin");
                    Set<String> errorMsgSet = new HashSet<>(1);
                    errorMsgSet.add(errorMsg);
                    errorRow.put(entry.getKey() + 3, errorMsgSet);
                    continue;
                }
                DynamicObject dynamicObject = customDimObjMap.get(rowCustomDim);
                // The old record is replaced only when the imported one passes the permission
                // check; otherwise it stays.
                if (this.checkImportMemberPerm(dataEntity, value, errorRow, Sets.newHashSet(), entry.getKey())) {
                    adjdetailentity.remove(dynamicObject);
                    value.set("seq", dynamicObject.get("seq"));
                    adjdetailentity.add(value);
                }
            }
        }
        if (errorRow.size() > 0 && seq == beginSize) {
            this.getView().showErrorNotification(ResManager.loadKDString("导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_35", "epm-eb-formplugin"));
            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, hasError);
            return;
        } else if (errorRow.size() > 0 && seq > beginSize) {
            this.getView().showTipNotification(ResManager.loadKDString("部分导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_37", "epm-eb-formplugin"));
            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, hasError);
        } else if (errorRow.size() == 0 && seq > beginSize && hasError) {
            this.getView().showTipNotification(ResManager.loadKDString("部分导入失败，失败原因请查看错误日志。",
                    "BaseEbAdjustBillEditPlugin_37", "epm-eb-formplugin"));
            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, true);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BaseEbAdjustBillEditPlugin_40", "epm-eb-formplugin"));
        }
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(getPeriodNameForHead());

        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        List<String> periodNums = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getString("fbasedataid.number")).collect(Collectors.toList());
        // Hidden fields are filled for the merged records and missing periods are added. The grid
        // is then rebuilt from the hidden entry with a fresh query, and budget data is refetched.
        AdjustImpExpUtil.setHiddenEntryData(adjdetailentity, this.getModelId(), customDimMap, this.getPeriodNameForGroup(), periodNums);
        this.addEmptyData();
        this.backFillData(true);
        this.buildCustomDimInfo(-1);
        this.changeBudgetData(-1);
        this.changeDataB4SaveData();
        String billno = dataEntity.getString("billno");
        // New or unnumbered bills get a code-rule number; if a bill with that number already
        // exists, an exception is thrown.
        if (IDUtils.isNull(dataEntity.getLong("id")) || StringUtils.isEmpty(billno)) {
            ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
            String billNumber = service.getNumber(getView().getEntityId(), dataEntity, null);

            boolean exists = QueryServiceHelper.exists(getView().getEntityId(), new QFilter[]{new QFilter("billno", "=", billNumber)});
            if (exists) {
                throw new KDBizException(ResManager.loadKDString("配置工具获取单据编码异常，请联系管理员。",
                        "BaseEbAdjustBillEditPlugin_41", "epm-eb-formplugin"));
            }
            getModel().setValue("billno", billNumber);
        }
        // The bill is saved directly through the service, not through the save operation and its
        // beforeDoOperation steps.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        //防止保存,弹出单据未修改提醒
        this.getModel().setDataChanged(false);
        this.getView().updateView(ENTRY_ENTITY);
    }


    /**
     * Checks write permission for one imported record. Entity, account and metric are read from
     * the record; version, currency, data type and change type from the header; and custom
     * dimensions by position among non-preset dimensions, as customdimN. When no row-level
     * dimension is controlled, it returns true without checking. A failure adds a message naming
     * the dimensions and member numbers and files it under rowIndex + 3.
     */
    protected boolean checkImportMemberPerm(DynamicObject dataEntity, DynamicObject detail,
                                            Map<Integer, Set<String>> errorRow, Set<String> errorMsgSet, Integer rowIndex) {
        Long modelId = this.getModelId();
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId)
                .stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Long userId = UserUtils.getUserId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        List<Dimension> dimensionList;

        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = modelCacheHelper.getDimensionList();
        } else {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
        }
        for (Dimension dimension : dimensionList) {
            //定义维度
            if (!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            //有权限控制的维度
            if (permControlDims.contains(dimension.getNumber())) {
                permControlDim.add(dimension.getNumber());
            }
        }

        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, this.getBizModelId(),
                permControlDim, userId, DimMembPermType.WRITE);

        boolean includeDetail = false;
        for (String dimNum : permControlDim) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)
                    || SysDimensionEnum.Account.getNumber().equals(dimNum)
                    || SysDimensionEnum.getEnumByNumber(dimNum) == null
                    || (!ModelUtil.isEbOrBgModel(modelId) && SysDimensionEnum.Metric.getNumber().equals(dimNum))) {
                includeDetail = true;
                break;
            }
        }
        if (includeDetail) {
            Set<String> headNeedCheck = Sets.newHashSet(new String[]{
                    SysDimensionEnum.Version.getNumber(),
                    SysDimensionEnum.Currency.getNumber(),
                    SysDimensionEnum.DataType.getNumber(),
                    SysDimensionEnum.ChangeType.getNumber()
            });
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder dimensionStr = new StringBuilder();
            Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
            for (String dimNum : permControlDim) {
                DynamicObject dyObj = null;
                // 成员从明细行、单据头或自定义维度字段中取
                if (SysDimensionEnum.getEnumByNumber(dimNum) != null) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNum)
                            || SysDimensionEnum.Account.getNumber().equals(dimNum)
                            || SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                        dyObj = detail.getDynamicObject(dimNum.toLowerCase());
                    } else if (headNeedCheck.contains(dimNum)) {
                        dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                    }
                } else {
                    int index = definedDim.indexOf(dimNum) + 1;
                    dyObj = detail.getDynamicObject("customdim" + index);
                }
                if (dyObj != null) {
                    MemberItem memberItem = new MemberItem(true, Long.valueOf(dyObj.getLong("id")));
                    dimensionStr.append(dimNum).append(",");
                    stringBuilder.append(dyObj.getString("number")).append(",");
                    memberGroup.put(dimNum, memberItem);
                }
            }
            boolean check = permChecker.check(memberGroup);
            if (!check){
                errorMsgSet.add(ResManager.loadResFormat("%1的成员编码“%2”中存在无权的成员", "BaseEbAdjustBillEditPlugin_42", "epm-eb-formplugin",
                        dimensionStr.substring(0, dimensionStr.length() - 1),
                        stringBuilder.substring(0, stringBuilder.length() - 1)));
                //错误行号为数据行索引加3
                errorRow.put(rowIndex + 3, errorMsgSet);
                return false;
            }
        }
        return true;
    }

    /**
     * Despite its name, this collects the period ids (fbasedataid_id) of the given header
     * collection.
     */
    protected Set<Long> getAllPeriodNumber(DynamicObject dataEntity, String periodsKey) {
        DynamicObjectCollection periods = dataEntity.getDynamicObjectCollection(periodsKey);
        Set<Long> periodIds = new HashSet<>(periods.size());
        for (DynamicObject period : periods) {
            periodIds.add(period.getLong("fbasedataid_id"));
        }
        return periodIds;
    }


    /**
     * Replaces the grid with rows from the collect dialog. setRowEntity gets the number of cached
     * custom dimensions, and every new row index is then recorded as complete before budget data
     * is fetched.
     */
    public void initEntityRow(DynamicObjectCollection entryWin) {
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getPageCache().remove(COMPLETED_ROW_DIMS_CACHE);
        String customList = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        int count = 0;
        if (StringUtils.isNotEmpty(customList)) {
            DynamicInfoCollection custom = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customList);
            count = custom.getValues().size();
        }
        this.setRowEntity(entryWin, count);
        this.getView().updateView(ENTRY_ENTITY);
        //记录并缓存当前新增行号
        Set<Integer> rowNums = new HashSet<>(entryWin.size());
        for (int i = 0; i < entryWin.size(); i++) {
            rowNums.add(i);
        }
        this.getPageCache().put("CompletedRowNum", SerializationUtils.serializeToBase64(rowNums));
        if (!isExpenseBudget()) {
            buildCustomDimInfo(-1);
        }
        changeBudgetData(-1);
        this.getView().updateView(ENTRY_ENTITY);
    }

    public abstract void setRowEntity(DynamicObjectCollection entryWin, int count);

    /**
     * True when the header is complete enough to fetch; the validator decides.
     */
    public final boolean billHeadOver() {
        return getAdjustValidator("other").billHeadOver();
    }

    /**
     * Writes the reason to the focused cell's period column and restyles that cell, black for an
     * empty reason and blue otherwise. Example: focus on adjadjustdata4 writes adjadjexplain4.
     */
    public void changeRowAdjReason(String reason) {
        EntryGrid entry = this.getControl(ENTRY_ENTITY);
        String fieldKey = entry.getEntryState().getFocusField();
        int row = entry.getEntryState().getFocusRow();
        String order = fieldKey.replaceAll("[^0-9]", "");
        this.getModel().setValue("adjadjexplain" + order, reason, row);
        //如果原因为空则修改单元格
        List<CellStyle> list = new ArrayList<>(16);
        CellStyle cellStyle;
        if (StringUtils.isEmpty(reason)) {
            cellStyle = this.getAdjustDataStyle(row, order, true);
        } else {
            cellStyle = this.getAdjustDataStyle(row, order, false);
        }
        list.add(cellStyle);
        entry.setCellStyle(list);
    }

    /**
     * Colours the adjust cell #000000 when there is no reason and #007fff when there is one.
     */
    public CellStyle getAdjustDataStyle(int row, String order, boolean isClean) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(row);
        cellStyle.setFieldKey("adjadjustdata" + order);
        if (isClean) {
            cellStyle.setForeColor("#000000");
        } else {
            cellStyle.setForeColor("#007fff");
        }
        return cellStyle;
    }

    public void cellClick(CellClickEvent evt) {
    }

    public Long getAdjustRuleId() {
        DynamicObject adjustRule = (DynamicObject) this.getModel().getValue("adjustrule");
        return adjustRule == null ? 0L : adjustRule.getLong("id");
    }

    public String getBizModelKey() {
        return "dataset";
    }


    /**
     * false adds one and true removes one; updates are allowed again only when the count is back
     * at zero.
     */
    protected void setNeedUpdateView(boolean needUpdate) {
        if (needUpdate) {
            needUpdateViewCount--;
        } else {
            needUpdateViewCount++;
        }
    }

    protected boolean needUpdateView() {
        if (needUpdateViewCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Example from propertyChanged: false raises the count to 1, the revert write re-enters
     * propertyChanged where needChangeProperty returns false, and true brings the count back to 0.
     */
    protected void setNeedChangeProperty(boolean needChange) {
        if (needChange) {
            needChangePropertyCount--;
        } else {
            needChangePropertyCount++;
        }
    }

    protected boolean needChangeProperty() {
        if (needChangePropertyCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * A page-cache flag; changeDataB4SaveData removes it after a rebuild.
     */
    protected Boolean isCopyNew() {
        return this.getPageCache().get("isCopyNew") != null;
    }

    /**
     * Scans the enabled plugins in the form's configuration and instantiates each by class name
     * until one implements EpmCustomInterface; its isCheckOrg result, negated, is returned. No
     * view, no such plugin, or any exception while scanning gives true.
     */
    @Override
    public boolean isCheckModel() {
        IFormView formView = getView();
        if(null == formView ){
            return true;
        }
        String entityId = formView.getEntityId();//检查子类的校验规则，没有才走默认
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityId);
        if (null != formConfig) {
            List<Plugin> plugins = formConfig.getPlugins();
            try {
                for (Plugin plugin : plugins) {
                    String className  = plugin.getClassName();
                    if (className == null || !plugin.isEnabled()) {
                        continue;
                    }
                    Object instance = TypesContainer.createInstance(className);
                    if(instance instanceof EpmCustomInterface){
                        EpmCustomInterface customInterface = (EpmCustomInterface)instance;
                        return !customInterface.isCheckOrg();
                    }
                }
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * 获取与指定维度关联的维度组合中当前选择的成员
     *
     * @param dimensionStr 维度编码
     * @return 维度编码与成员ID集合的映射
     */
    protected Map<String, Set<Long>> getCurrMembers(String dimensionStr) {
        // Collects the members currently chosen for the dimensions grouped with dimensionStr, as a
        // map from dimension number to member ids. Header dimensions come from the header. For row
        // dimensions, a header dimensionStr scans all rows, otherwise only the current row is
        // used. A custom member matches when its longnumber contains the dimension number. Returns
        // an empty map when the custom dimension cache is absent, and null when there are no rows
        // or no current row.
        Map<String, Set<Long>> combMembers = new HashMap<>();

        String customDimStr = getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        if (customDimStr == null) {
            return combMembers;
        }
        DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        List<Object> customControlKey = new ArrayList<>(10);
        Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(getModelId(), dimensionStr);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<String> dimgroups = new ArrayList<>(refDimGroupNums.size());
        modelCacheHelper.getDimensionList().forEach(dimension -> {
            if (refDimGroupNums.contains(dimension.getNumber())) {
                dimgroups.add(dimension.getNumber());
            }
        });
        boolean isHeadDimension = SysDimensionEnum.DataType.getNumber().equals(dimensionStr)
                || SysDimensionEnum.Version.getNumber().equals(dimensionStr)
                || SysDimensionEnum.ChangeType.getNumber().equals(dimensionStr);
        for (String refDimGroupNum : dimgroups) {
            if (SysDimensionEnum.DataType.getNumber().equals(refDimGroupNum)
                    || SysDimensionEnum.Version.getNumber().equals(refDimGroupNum)
                    || SysDimensionEnum.ChangeType.getNumber().equals(refDimGroupNum)) {
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(refDimGroupNum.toLowerCase());

                putMemberId(combMembers, refDimGroupNum, dynamicObject);
                continue;
            }
            if (isHeadDimension) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (entryEntity == null) {
                    return null;
                }
                for (DynamicObject rowObj : entryEntity) {
                    if (SysDimensionEnum.Entity.getNumber().equals(refDimGroupNum)
                            || SysDimensionEnum.Account.getNumber().equals(refDimGroupNum)
                            || SysDimensionEnum.Metric.getNumber().equals(refDimGroupNum)) {
                        DynamicObject dynamicObject = rowObj.getDynamicObject("adj" + refDimGroupNum.toLowerCase());
                        putMemberId(combMembers, refDimGroupNum, dynamicObject);
                        continue;
                    }
                    customControlKey = customDims.getAllValOfOneProp("controlkey");
                    Long accountId = rowObj.getLong("adjaccount.id");
                    if (IDUtils.isNotNull(accountId)) {
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                        if (accountMember == null) {
                            continue;
                        }
                        Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                        DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                        customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
                    }
                    for (Object key : customControlKey) {
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(String.valueOf(key));
                        if (customDimObj != null) {
                            String longnumber = customDimObj.getString("longnumber");
                            if (longnumber.contains(refDimGroupNum)) {
                                putMemberId(combMembers, refDimGroupNum, customDimObj);
                            }
                        }
                    }
                }
            } else {
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                if (rowIndex < 0) {
                    return null;
                }
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                if (rowObj != null) {
                    if (SysDimensionEnum.Entity.getNumber().equals(refDimGroupNum)
                            || SysDimensionEnum.Account.getNumber().equals(refDimGroupNum)
                            || SysDimensionEnum.Metric.getNumber().equals(refDimGroupNum)) {
                        DynamicObject dynamicObject = rowObj.getDynamicObject("adj" + refDimGroupNum.toLowerCase());
                        putMemberId(combMembers, refDimGroupNum, dynamicObject);
                        continue;
                    }
                    customControlKey = customDims.getAllValOfOneProp("controlkey");
                    Long accountId = rowObj.getLong("adjaccount.id");
                    if (IDUtils.isNotNull(accountId)) {
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                        if (accountMember == null) {
                            continue;
                        }
                        Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                        DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                        customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
                    }
                    for (Object key : customControlKey) {
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(String.valueOf(key));
                        if (customDimObj != null) {
                            String longnumber = customDimObj.getString("longnumber");
                            if (longnumber.contains(refDimGroupNum)) {
                                putMemberId(combMembers, refDimGroupNum, customDimObj);
                            }
                        }
                    }
                }
            }
        }
        return combMembers;
    }

    /**
     * Ignores null arguments and adds the member id to the dimension's set, creating the set on
     * first use.
     */
    private void putMemberId(Map<String, Set<Long>> memberMap, String dimensionNumber, DynamicObject member) {
        if (memberMap == null || dimensionNumber == null || member == null) {
            return;
        }
        Set<Long> longs = memberMap.get(dimensionNumber);
        if (longs == null) {
            longs = new HashSet<>(16);
        }
        longs.add(member.getLong("id"));
        memberMap.put(dimensionNumber, longs);
    }


    /**
     * Hook, empty here, for btn_addrow_form.
     */
    protected void openBudgetForm() {

    }

    /**
     * Base returns null; changeBudgetData and changeFinalData treat that as having no
     * same-dimension rows.
     */
    protected Set<Integer> getSameDimRowNums(int rowNum) {
        return null;
    }

    /**
     * For non-EB models, the completed rows are the keys of the dimension-string map; the set is
     * empty when no map is cached.
     */
    protected Set<Integer> getBgmCompletedRowNum() {
        Set<Integer> completedRows = new HashSet<>(16);
        String sameDimRowCache = this.getPageCache().get(COMPLETED_ROW_DIMS_CACHE);
        if (StringUtils.isNotEmpty(sameDimRowCache)) {
            Map<Integer, String> rowDimMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(sameDimRowCache);
            completedRows = rowDimMap.keySet();
        }
        return completedRows;
    }

    /**
     * Stores whether any control-dimension record exists for the model and business model;
     * adjustPeriodGroup and isExistControlDim read the flag.
     */
    protected void putControlDimCache() {
        QFilter modelQF = new QFilter("model", "=", getModelId());
        QFilter bizModelQF = new QFilter("businessmodel", "=", getBizModelId());
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});
        this.getPageCache().put(IS_EXIST_CONTROL_DIM, exists ? "true" : "false");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * Thin public wrappers over the model and view.
     */
    public DynamicObjectCollection getEntryEntity(String prop) {
        return this.getModel().getEntryEntity(prop);
    }

    public Object getValue(String prop) {
        return this.getModel().getValue(prop);
    }

    public void setEnable(Boolean paramBoolean, int paramInt, String... paramVarArgs) {
        getView().setEnable(paramBoolean, paramInt, paramVarArgs);
    }

    /**
     * Validation uses the rows of the completed-row dimension map, not CompletedRowNum.
     */
    public void singleValidate(String opType) {
        AdjustBillValidator.singleValidate(this.getModel(), this.getBgmCompletedRowNum(), opType);
    }

    public void batchCreateNewEntryRow(String prop, int rowNum) {
        getModel().batchCreateNewEntryRow(prop, rowNum);
    }

    public void deleteEntryData(String prop) {
        getModel().deleteEntryData(prop);
    }

    public DynamicObject getEntryRowEntity(String prop, int rowindex) {
        return getModel().getEntryRowEntity(prop, rowindex);
    }

    public boolean isExistControlDim() {
        return Boolean.parseBoolean(this.getPageCache().get(IS_EXIST_CONTROL_DIM));
    }

    /**
     * Base returns an empty string, so nothing is recorded in the dimension map unless a subclass
     * builds one.
     */
    public String getDimMemsForRow(DynamicObject rowObj) {
        return "";
    }

    public Map<Integer, String> getRowDimMap() {
        String sameDimRowCache = this.getPageCache().get(COMPLETED_ROW_DIMS_CACHE);
        Map<Integer, String> rowDimMap;
        if (StringUtils.isEmpty(sameDimRowCache)) {
            rowDimMap = new HashMap<>(16);
        } else {
            rowDimMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(sameDimRowCache);
        }
        return rowDimMap;
    }

    /**
     * Number of period column groups on the grid; it matches the 36-period limit in
     * propertyChanged.
     */
    protected int getPeriodGroupCounts() {
        return 36;
    }

    /**
     * Hook, empty here, for row totals.
     */
    protected void addAdjustDataForRows(List<Integer> rowNums) {
    }

    /**
     * Only invalidConfirm is handled here; a Yes answer runs the invalid operation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        //确认废弃后执行废弃操作
        if ("invalidConfirm".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().invokeOperation("invalid");
            }
        }
    }

    /**
     * 切换调整规则后的相关操作，各个实体继承类实现
     */
    protected void changeAdjustRule() {

    }
}
