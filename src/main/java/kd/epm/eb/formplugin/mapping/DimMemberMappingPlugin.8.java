package kd.epm.eb.formplugin.mapping;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections.CollectionUtils;

public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, EntryGridBindDataListener, IViewPluginAsyncTask {

    /**
     * Adds one style per non-empty code field of the row: a light yellow background when the value
     * ends with "%", white otherwise. Empty fields add nothing. The list passed in is appended to
     * and returned, so callers can build up styles for many rows in one list.
     */
    public static List<CellStyle> fillInCellStyleList(List<CellStyle> cellStyleList, DynamicObject dynamicObject, int rowIndex) {
         // 设置背景颜色
            String bizNumberStr = (String) dynamicObject.get("biznumber");
            if (StringUtils.isNotEmpty(bizNumberStr)) {
                if (bizNumberStr.endsWith("%")) {
                    CellStyle cellStyleZDQ = new CellStyle();
                    cellStyleZDQ.setRow(rowIndex);
                    cellStyleZDQ.setFieldKey("biznumber");
                    cellStyleZDQ.setBackColor("#FFF8E1");
                    cellStyleList.add(cellStyleZDQ);
                } else {
                    CellStyle cellStyleZDQ = new CellStyle();
                    cellStyleZDQ.setRow(rowIndex);
                    cellStyleZDQ.setFieldKey("biznumber");
                    cellStyleZDQ.setBackColor("#FFFFFF");
                    cellStyleList.add(cellStyleZDQ);
                }
            }
            String bizNumberExtStr = (String) dynamicObject.get("biznumberext");
            if (StringUtils.isNotEmpty(bizNumberExtStr)) {
                if (bizNumberExtStr.endsWith("%")) {
                    CellStyle cellStyleZDQ = new CellStyle();
                    cellStyleZDQ.setRow(rowIndex);
                    cellStyleZDQ.setFieldKey("biznumberext");
                    cellStyleZDQ.setBackColor("#FFF8E1");
                    cellStyleList.add(cellStyleZDQ);
                } else {
                    CellStyle cellStyleZDQ = new CellStyle();
                    cellStyleZDQ.setRow(rowIndex);
                    cellStyleZDQ.setFieldKey("biznumberext");
                    cellStyleZDQ.setBackColor("#FFFFFF");
                    cellStyleList.add(cellStyleZDQ);
                }
            }
        return cellStyleList;
    }

    /**
     * An empty or null list is ignored, so the grid is never sent an empty style update.
     */
    public void updateCellStyle(List<CellStyle> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        entry.setCellStyle(list);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        Long pkLong = ObjUtils.getLong(e.getPkId());
        Integer countInteger = null;
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        if (null != param && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()
                && ObjUtils.notNullOrZero(pkLong)) {
            // The id comes from ObjUtils.getLong on the page's primary key, and the count query
            // only runs when the form is not in add-new status and that id is non-null and
            // non-zero; a new record never takes the async path.
            String sql = "select count(fid) count from t_eb_membermapping where fid = "+ pkLong;
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("epm"), sql)) {
                if (ds != null && ds.hasNext()) {
                    Row count = ds.next();
                    countInteger = count.getInteger("count");
                }
            }
        }
        // When the stored row count for this id exceeds the BGC_HIDE_001 parameter, the page is
        // flagged "async" and the model is told to load only the header; the entry rows are then
        // loaded by taskOpen in a background job. If the count query returns no row, countInteger
        // stays null and the normal synchronous load is kept.
        if(countInteger != null && countInteger > ParamQueryServiceHelper.getInt(0L, ParamEnum.BGC_HIDE_001)){
            CacheUtils.setBoolean(getPageCache(), "async");
            this.getModel().putContextVariable("MODEL_INIT_LOADHEADONLY",true);
        }
    }


    /**
     * Runs the work that would normally happen before data binding. It is public so taskOpen can
     * call it after the data has been loaded in the background. On an existing record it locks the
     * business model once control records exist, then fills in the display names of the entry
     * members and collects rows whose members can no longer be found.
     */
    public void originBeforeBindData() {
        firstAddPreset();
        initBusinessbasedata("businessbasedata");
        initBusinessbasedata("morebussdata");
        initBusinessbasedata("assistmorebussdata");
        initBusinessbasedataExt();
        setDTAndATVisible();
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        Long modelId = getModelId();
        if(null != param && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if(model != null) {
                initDimension(model);
            }

            boolean isExit = BgControlUtils.hasBgControlRecord(modelId,getBussModelId());
            if (isExit){
                this.getView().setEnable(false, "bussmodel");
            }

            String dimnumber =  this.getModel().getValue("dimnumber") == null ? null : this.getModel().getValue("dimnumber").toString();
            if(dimnumber==null){
                return;
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Long viewId = null;
            // Views only apply when the model has a business model and the dimension is not in
            // View.NoViewDimNums; otherwise viewId stays null.
            if (CommonUtils.hasBusinessModel(modelId) && !View.NoViewDimNums.contains(dimnumber)) {
                Long businessModelId = getBussModelId();
                viewId = modelCache.getViewByBusModelAndDimNumber(businessModelId, dimnumber);
            }

            List<Integer> notExistsRow1 = new ArrayList<>(16);
            List<Integer> notExistsRow2 = new ArrayList<>(16);
            StringBuilder errMsg = new StringBuilder();
            int row = 0;
            // Row numbers are 1-based so the message matches what the user sees, for example the
            // third row is reported as 3.
            for (DynamicObject entry : entryEntity) {
                row++;
                // 实际数维度成员验证
                if (StringUtils.isNotEmpty(entry.getString("dimmemnumber"))) {
                    // The member is looked up in the resolved view first and then in any view, so
                    // a member that has moved out of the view is still named instead of being
                    // reported missing.
                    Member actualMember = modelCache.getMember(dimnumber, viewId, entry.getString("dimmemnumber"));
                    if (actualMember == null) {
                        actualMember = modelCache.getMemberByAnyView(dimnumber, entry.getString("dimmemnumber"));
                    }
                    if (actualMember != null) {
                        entry.set("showdimmember", actualMember.getName());
                    } else {
                        notExistsRow1.add(row);
                    }
                }
                // 预算数维度成员验证
                if (StringUtils.isNotEmpty(entry.getString("budimmemnumber"))) {
                    Member budgetMember = modelCache.getMember(dimnumber, viewId, entry.getString("budimmemnumber"));
                    if (budgetMember == null) {
                        budgetMember = modelCache.getMemberByAnyView(dimnumber, entry.getString("budimmemnumber"));
                    }
                    if (budgetMember != null) {
                        entry.set("bushowdimmember", budgetMember.getName());
                    } else if (!notExistsRow2.contains(row)) {
                        notExistsRow2.add(row);
                    }
                }
            }

            // Budget rows are reported before actual rows, and the closing hint is added only when
            // at least one message exists.
            if (!notExistsRow2.isEmpty()) {
                errMsg.append(ResManager.loadResFormat("第%1$s行数据的预算数维度成员不存在，", "DimMemberMappingPlugin_79", "epm-eb-formplugin", StringUtils.join(notExistsRow2, "、")));
            }
            if (!notExistsRow1.isEmpty()) {
                errMsg.append(ResManager.loadResFormat("第%1$s行数据的实际数维度成员不存在，", "DimMemberMappingPlugin_80", "epm-eb-formplugin", StringUtils.join(notExistsRow1, "、")));
            }
            if (errMsg.length() > 0) {
                errMsg.append(ResManager.loadKDString("请到维度管理中检查维度成员。", "DimMemberMappingPlugin_81", "epm-eb-formplugin"));
                this.getView().showTipNotification(errMsg.toString());
            }
        }
    }

    /**
     * Runs the work that would normally happen after data binding. It hides the new button,
     * restores the dimension and visibility settings, and refreshes the entry grid at the end.
     */
    public void originAfterBindData() {
        setUssaitAble();
        this.getView().setVisible(false, "bar_new");
        if (null != this.getModel().getValue("model")) {//添加时如果要回显
            initDimension(getSelModel());
        }
        showdata();
        setEnable();
        showBnussData();
        setEntryEntityWildcardForm();
        setRangeEnable();
        String businessBase = (String) this.getModel().getValue("businessbasedata");
        if (businessBase != null && !BgControlConstant.CREATEORG_BASEDATAS.contains(businessBase) && !getAssistDataValue("usemorebussdata")) {
            this.getView().setVisible(false, "createorg");
        }
        Boolean createorg = (Boolean) this.getModel().getValue("createorg");
        // Unboxing the value means "createorg" must not be null when this runs.
        if (!createorg) {
            this.getView().setVisible(false, "createorgname", "createorgnumber");
        }
        this.getView().setEnable(createorg, "forforeign");
        this.getView().updateView("entryentity");

    }

    /**
     * 关闭校验
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Pages opened through the async path skip the framework's data-change check on close,
        // since exit confirmation for them is handled by taskExit.
        if (CacheUtils.getBoolean(getPageCache(),"async")) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * Each async method starts ViewPluginAsyncDefaultTask with this page id, this class name and
     * an action id. The job then calls back into asyncTask with that action id, so the id string
     * here must match a case in asyncTask exactly.
     */
    public void asyncOpen() {
        new RealTimeJobBuilder()
                .setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("打开页面中，请勿关闭页面。", "DimMemberMappingPlugin_84", "epm-eb-formplugin"))
                .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName(), true, "asyncOpen")))
                .showForm(this, new CloseCallBack(this, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
    }

    public void asyncRefreshBaseData() {
        new RealTimeJobBuilder()
                .setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("更新基础资料中，请勿关闭页面。", "DimMemberMappingPlugin_87", "epm-eb-formplugin"))
                .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName(), true, "asyncRefreshBaseData")))
                .showForm(this, new CloseCallBack(this, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
    }

    public void asyncRefreshop() {
        new RealTimeJobBuilder()
                .setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("更新成员中，请勿关闭页面。", "DimMemberMappingPlugin_88", "epm-eb-formplugin"))
                .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName(), true, "asyncRefreshop")))
                .showForm(this, new CloseCallBack(this, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
    }

    public void asyncSave() {
        new RealTimeJobBuilder()
                .setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("保存数据中，请勿关闭页面。", "DimMemberMappingPlugin_83", "epm-eb-formplugin"))
                .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName(), true, "asyncSave")))
                .showForm(this, new CloseCallBack(this, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
    }

    public void asyncExit() {
        new RealTimeJobBuilder()
                .setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("关闭页面中，请勿关闭页面。", "DimMemberMappingPlugin_86", "epm-eb-formplugin"))
                .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName(), true, "asyncExit")))
                .showForm(this, new CloseCallBack(this, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
    }


    @Override
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
        // Action ids that are not listed are ignored.
        switch (actionIdString) {
            case "asyncOpen":
                taskOpen();
                break;
            case "asyncRefreshBaseData":
                taskRefreshBaseData();
                break;
            case "asyncRefreshop":
                taskRefreshop();
                break;
            case "asyncSave":
                taskSave();
                break;
            case "asyncExit":
                taskExit();
                break;
            default:
                break;
        }
    }

    public void taskOpen() {
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        // For an existing record the full entity is loaded here, because loadData asked for the
        // header only; createNewData rebinds the model and updateCache stores the result for the
        // page before the bind steps run.
        if(null != param && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
            // 主表数据
            DynamicObject dynamicObject = BusinessDataReader.loadSingle(this.getModel().getDataEntity().getPkValue(), EntityMetadataCache.getDataEntityType("eb_dimmembermapping"));
            // 进行数据绑定
            this.getModel().createNewData(dynamicObject, null);
            this.getModel().updateCache();
        }
        originBeforeBindData();
        originAfterBindData();
    }

    public void taskRefreshBaseData() {
        List<String> failedNumbers = sysncBaseDataInfo2();
        // A null result means syncing stopped early, so no message is shown. An empty list means
        // every entry succeeded.
        if (failedNumbers == null) {
            return;
        }
        if (failedNumbers.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("更新成功","DimMemberMappingPlugin_68", "epm-eb-formplugin"));
        } else {
            getView().showMessage(ResManager.loadKDString("以下基础资料成员更新失败，请检查基础数据。","DimMemberMappingPlugin_67", "epm-eb-formplugin"), StringUtils.join(failedNumbers, ","), MessageTypes.Default);
        }
    }

    public void taskRefreshop() {
        //获取同步数据
        sysncBaseDataInfo2();
        // The synced data is saved whatever the sync returned.
        OperationServiceHelper.executeOperate("save", "eb_dimmembermapping", new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
    }



    public List<String> sysncBaseDataInfo2() {
        return sysncBaseDataInfo();
    }

    public void taskSave() {
        // The row limit is checked before any validation. The message shows the limit in units of
        // ten thousand, for example a MAX_SIZE of 50000 is shown as 5.
        if (getModel().getEntryRowCount("entryentity") > DimMappingImportUtils.MAX_SIZE) {
            getView().showTipNotification(ResManager.loadResFormat("维度成员映射保存失败，保存后的分录数超过%1万。","DimMappingImportPlugin_72", "epm-eb-formplugin", DimMappingImportUtils.MAX_SIZE / 10000));
            return;
        }
        if (!validate()){
            return;
        }
        String tips = NumberCheckUtils.checkNumberRule(this.getModel().getValue("number").toString());
        if (StringUtils.isNotEmpty(tips)){
            this.getView().showTipNotification(tips);
            return;
        }
        // These steps normalise the entity before it is saved. The parent page is told "updata"
        // before the save runs, so the parent is notified even when the save then fails.
        setExitNoLeafValue();
        setbusinessbaseDataNameValue("businessbasedata", "businessbasedataname");
        setbusinessbaseDataNameValue("businessbasedataext", "businessbasedatanameext");
        setMorebusnessData();
        clearMappingChache();
        clearNoneValue();
        this.getView().returnDataToParent("updata");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "eb_dimmembermapping", new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
        // After a successful save the number field is locked, and the change flag is cleared
        // before the cache is updated, so closing the page straight away does not ask the user to
        // confirm. A failed save is raised through OperationResultUtil.
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimMemberMappingPlugin_89", "epm-eb-formplugin"));
            this.getView().setEnable(Boolean.FALSE, "number");
            setRangeEnable();
            // 更新缓存
            this.getModel().setDataChanged(false);
            getModel().updateCache();
            this.getView().updateView("entryentity");
        } else {
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }

    public void taskExit() {
        if (this.getModel().getDataChanged()) {
            String changeDesc = this.getModel().getChangeDesc();
            // Button keys 2 and 6 set the captions for the back-to-edit and exit buttons of the
            // OK/Cancel confirm. The user's choice is handled under the "click_confirm" callback.
            Map<Integer, String> btnNames = Maps.newHashMapWithExpectedSize(2);
            btnNames.put(2, OperationTypeEnum.BACK_EDIT.getNameString());
            btnNames.put(6, OperationTypeEnum.EXIT.getNameString());
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "DimMemberMappingPlugin_85", "epm-eb-formplugin"), changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("click_confirm", this), btnNames);

        } else {
            this.getView().close();
        }
    }


}
