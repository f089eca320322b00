package kd.epm.eb.formplugin.mapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

/**
 * 维度成员对照表单插件
 */

public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, EntryGridBindDataListener, IViewPluginAsyncTask {


    /**
     * System dimensions that are not offered for member mapping.
     */
    private static final Set<String> exclude = Sets.newHashSet(
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Process.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.Metric.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber()
    );

    private static final int MAX_NAME_LENGTH = 99;

    private static final String DIMENSION = "dimnumber";

    private static final String DIMENSION_CACHE  = "dim_cache";

    private static final String BIZBASEDATA = "businessbasedata";
    private static final String ENTRY_DIMMEMBER = "dimmember";
    private static final String ENTRY_BIZMEMBER = "bizmember";
    private static final String ENTRY_BIZMEMBEREXT = "bizmemberext";
    private static final String BTN_TOOLBAR = "advcontoolbarap";
    private static final String BTN_ADDLINE = "addentry";
    private static final String BTN_DELLINE = "deleteentry";
    private static final String BTN_WILDCARD = "wildcardentry";
    private static final String BTN_CANCEL_WILDCARD = "cancelwildcardentry";
    private static  final String BTN_TBMAIN = "tbmain";
    private static  final String BTN_REIGST = "reigst";

    private static final String BASEDATAFIELD = "basedatafield";

    private static final String BASENAME = "basename";

    private static  final String SHOWBIZMEMBER = "showbizmember";

    private static final String SHOWDIMMEMBER = "showdimmember";

    private static final String BUSINESSBASEDATAEXT = "businessbasedataext";

    private static final String USEASSISTDATA = "useassistdata";

    private static final String SHOWBIZMEMBEREXT = "showbizmemberext";

    private static final String BIZNUMBER = "biznumber";

    private static final String BIZNUMBEREXT = "biznumberext";
    private static final String MOREBUSSDATA = "morebussdata";
    private static final String USEMOREBUSSDATA = "usemorebussdata";
    private static final String USEMOREASSISTDATA = "usemoreassistdata";
    private static final String ASSISTMOREBUSSDATA = "assistmorebussdata";


    private static String getBizNumberCn() {
        return ResManager.loadKDString("业务基础资料编码"
                , "DimMemberMappingPlugin_62"
                , "epm-eb-formplugin"
                , new Object[0]);
    }

    private static String getBizNumberExtCn() {
        return ResManager.loadKDString("辅助业务基础资料编码"
                , "DimMemberMappingPlugin_63"
                , "epm-eb-formplugin"
                , new Object[0]);
    }

    private static final String DIM_ENTRY_CLEAR = "dim_clear_line";

    private static final String BIZ_ENTRY_CLEAR = "biz_clear_line";

    private static final String BIZ_ENTRYEXT_CLEAR = "biz_clearext_line";

    private boolean islevel;

    private static final String ACSHOWDIMMEMBER = "bushowdimmember";

    private static final String ENTRY_ACDIMMEMBER = "budimmember";

    private static final String BUSSMODEL = "bussmodel";

    private static final String WILDCARD = "%";

    private static final String RANGE = "range";

    private static final String WILDCARD_STATUS = "wildcardstatus";


    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls("model");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addDataBindListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit showbiz = (TextEdit) this.getControl(SHOWBIZMEMBER);
        showbiz.addClickListener(this);

        TextEdit showbizExt = (TextEdit) this.getControl(SHOWBIZMEMBEREXT);
        showbizExt.addClickListener(this);

        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(BUSSMODEL);
        basedataEdit.addBeforeF7SelectListener(this);

        TextEdit showdim = (TextEdit) this.getControl(SHOWDIMMEMBER);
        showdim.addClickListener(this);

        TextEdit acshowdim = (TextEdit) this.getControl(ACSHOWDIMMEMBER);
        acshowdim.addClickListener(this);

        this.addItemClickListeners(BTN_TOOLBAR, BTN_TBMAIN);
        this.addClickListeners(BTN_ADDLINE, BTN_DELLINE, BTN_WILDCARD, BTN_CANCEL_WILDCARD);


    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The "async" page-cache flag selects the loading path: when true, the synchronous
        // before-bind step is skipped here and the asynchronous open runs in afterBindData
        // instead.
        boolean async = CacheUtils.getBoolean(this.getPageCache(), "async");
        if (!async) {
            originBeforeBindData();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean async = CacheUtils.getBoolean(this.getPageCache(), "async");
        if (async) {
            asyncOpen();
        } else {
            originAfterBindData();
        }
    }

    private void setEntryEntityWildcardForm() {

    }


    private void showBnussData(){
        // Exactly one of the single and multiple business base data fields is visible, chosen by
        // the usemorebussdata flag.
        if (getAssistDataValue(USEMOREBUSSDATA)){
            this.getView().setVisible(false, BIZBASEDATA);
            this.getView().setVisible(true, MOREBUSSDATA);
        }else {
            this.getView().setVisible(true, BIZBASEDATA);
            this.getView().setVisible(false, MOREBUSSDATA);
        }
    }

    private void setUssaitAble() {
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        this.getView().setEnable(false, "model");
        // Only existing records are checked for references; a new record keeps these fields as
        // they are.
        if (param != null && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
            String dimnumber = this.getModel().getValue(DIMENSION) == null ? null : this.getModel().getValue(DIMENSION).toString();
            if (dimnumber == null){
                return;
            }
            Long pkId = IDUtils.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());

            QFBuilder qfBuilder = new QFBuilder();
            List<String> sysDimensions = Lists.newArrayList(SysDimensionEnum.Entity.getNumber(),
                    SysDimensionEnum.Account.getNumber(),
                    SysDimensionEnum.Currency.getNumber(),
                    SysDimensionEnum.ChangeType.getNumber());
            if (sysDimensions.contains(dimnumber)){
                // For Entity, Account, Currency and ChangeType the column is the lower-cased
                // dimension number plus "dimsionmap", e.g. "entitydimsionmap".
                String key = dimnumber.toLowerCase() + "dimsionmap";
                qfBuilder.add("cardentity." + key,"=",pkId);
            }else{
                QFilter qf = null;
                // Custom dimensions map to columns userdefined1dimsionmap through
                // userdefined6dimsionmap; the loop ORs all six so any column referring to this
                // record matches.
                for (int i =1;i< 7;i++){
                    if (qf == null){
                        qf =  (new QFilter("cardentity." + "userdefined"+i+"dimsionmap","=",pkId));
                    }else{
                        qf.or("cardentity." + "userdefined"+i+"dimsionmap","=",pkId);
                    }
                }
                qfBuilder.add(qf);
            }
            this.getView().setEnable(false,"number");
            // When an eb_adddimmaterule record refers to this mapping, the base data, assist data
            // and dimension fields are locked so they cannot diverge from that rule.
            if (QueryServiceHelper.exists("eb_adddimmaterule",qfBuilder.toArrays())){
                this.getView().setEnable(false, new String[]{USEASSISTDATA, BIZBASEDATA, DIMENSION, USEMOREBUSSDATA,USEMOREASSISTDATA});
            }else{
                this.getView().setEnable(true, new String[]{USEASSISTDATA, BIZBASEDATA, DIMENSION, USEMOREBUSSDATA,USEMOREASSISTDATA});
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false,new String[]{BUSINESSBASEDATAEXT, SHOWBIZMEMBEREXT,BIZNUMBEREXT,MOREBUSSDATA, "createorg", "createorgname","createorgnumber"});
        // A model id of 0 is treated like absent, so the model field is left empty.
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
        if (modelId != null && modelId != (long) 0){
            this.getModel().setValue("model",modelId);
        }
        setDTAndATVisible();
    }

    private void setEnable() {

        // In view mode saving and adding or deleting rows are disabled.
        if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.VIEW.getValue()) {
            this.getView().setEnable(false, new String[]{"bar_save", BTN_ADDLINE, BTN_DELLINE});
        }
    }


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        String businessbasedata = (String) e.getSourceData().get(BIZBASEDATA);
        // Looks up the registered name for the imported business base data type; queryOne returns
        // null when nothing is registered, and getString is then called on null.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_registmappingbill", BASENAME, new QFilter[]{new QFilter(BASEDATAFIELD, "=", businessbasedata)});
        this.getModel().setValue("businessbasedataname", dynamicObject.getString(BASENAME));
        JSONArray entryentityArray = (JSONArray) e.getSourceData().get("entryentity");
        // One entry row is created per imported element, and row i is filled from element i, so
        // rows line up with the source array order.
        for (int i = 0; i < entryentityArray.size(); i++) {
            this.getModel().createNewEntryRow("entryentity");
            JSONObject entryentityJason = (JSONObject) entryentityArray.get(i);
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", i);
            entryentity.set(SHOWBIZMEMBER, entryentityJason.getString("bizName"));
            entryentity.set(SHOWDIMMEMBER, entryentityJason.getString("dimName"));
            entryentity.set(ENTRY_BIZMEMBER, entryentityJason.getString("bizid"));
            entryentity.set(ENTRY_DIMMEMBER, entryentityJason.getString("dimid"));
        }
    }

    /**
     * 匹配规则导入后,清除缓存
     */
    public void afterImportData(ImportDataEventArgs e) {
        // Cached mappings for the model are cleared after import so later lookups see the imported
        // rules.
        BgMemMappingServiceHelper.clearCacheByModel(getModelId(), false);
    }

    private void initBusinessbasedata(String data) {
        ItemClassTypeEdit itemc = this.getControl(data);
        List<ComboItem> com = new ArrayList<>(16);
        this.queryBaseDataAndSetItem(com, data);
        itemc.setComboItems(com);
    }

    private void initBusinessbasedataExt() {
        ItemClassTypeEdit itemc = this.getControl(BUSINESSBASEDATAEXT);
        List<ComboItem> com = new ArrayList<>(16);
        this.queryBaseDataAndSetItem(com, BUSINESSBASEDATAEXT);
        itemc.setComboItems(com);
    }

    private void queryBaseDataAndSetItem(List<ComboItem> com, String key) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_registmappingbill", "basedatafield,basename", null);
        DynamicObject[] entityObjs = BusinessDataServiceHelper.load("bos_entityobject", "number,name", new QFilter[]{new QFilter("number", "in", query.stream().map(k -> k.getString("basedatafield")).collect(Collectors.toSet()))});
        // Rows with a null name are filtered out; toMap would throw on a null value, and a
        // repeated number would also make it throw.
        Map<String, String> nameMap = Arrays.stream(entityObjs).filter(k -> k != null && k.getString("name") != null).collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name")));
        Object value = this.getModel().getValue(BIZBASEDATA);
        for (DynamicObject dynamicObject : query) {
            // Skips a basedatafield already present in the combo list, so duplicate registrations
            // yield one item.
            if (com.stream().anyMatch(k -> k.getValue().equals(dynamicObject.getString("basedatafield")))){
                continue;
            }
            ComboItem comboItem = new ComboItem();
            // The entity object's name is preferred; the registered basename is used when
            // bos_entityobject has no named entry for the field.
            LocaleString name = nameMap.get(dynamicObject.getString("basedatafield")) != null ? new LocaleString(nameMap.get(dynamicObject.getString("basedatafield"))) : new LocaleString(dynamicObject.getString(BASENAME));
            comboItem.setCaption(name);
            comboItem.setValue(dynamicObject.getString("basedatafield"));
            // The auxiliary combo omits whatever is currently chosen as the main business base
            // data, so the same type cannot be picked twice.
            if (key.equals(BUSINESSBASEDATAEXT) && value!= null && value.toString().equals(dynamicObject.getString("basedatafield"))){
                continue;
            }
            com.add(comboItem);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Async task results are handed back to the task helper and processing stops, so none of
        // the other action ids are examined.
        if ("DEFAULT_ASYNC_CLOSE_CALLBACK".equals(actionId)) {
            ViewPluginTaskHelper.callBack(e.getReturnData(), this.getView());
            return;
        }
        // The combo is rebuilt only when the registration dialog reports "success".
        if (BASEDATAFIELD.equals(actionId) && "success".equals(e.getReturnData())){
            this.initBusinessbasedata(BIZBASEDATA);
        }
        if (SHOWBIZMEMBER.equals(actionId)){
            fillBizmember(e,actionId);
            // The row index is stored in the page cache before the picker opens; the assist-number
            // check reads it back here.
            String index = this.getPageCache().get("index");
            checkAssistNumber(SHOWBIZMEMBER, index);
        }
        if (SHOWDIMMEMBER.equals(actionId)){
            fillDimmember(e,actionId);
        }

        if (ACSHOWDIMMEMBER.equals(actionId)){
            fillDimmember(e,actionId);
        }

        if (SHOWBIZMEMBEREXT.equals(actionId)){
            fillBizmember(e,actionId);
            String index = this.getPageCache().get("index");
            checkAssistNumber(SHOWBIZMEMBEREXT, index);
        }
        if (ASSISTMOREBUSSDATA.equals(actionId)){
            fillBizmember(e,actionId);
        }
        if (BASEDATAFIELD.equals(actionId) && "save".equals(e.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("注册成功",
                    "DimMemberMappingPlugin_35", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void fillDimmember(ClosedCallBackEvent e, String key) {

        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // A closed picker with no selection leaves the row unchanged.
        if (selectedRowCollection == null || selectedRowCollection.size()==0) {
            return;
        }
        // Only the first selected row is used even if the picker returned several.
        ListSelectedRow returnData = selectedRowCollection.get(0);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int [] selectRows = entryGrid.getSelectRows();
        // The value is written to the first selected grid row; this assumes a row is still
        // selected when the picker closes.
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
        if (SHOWDIMMEMBER.equals(key)){
            dynamicObject.set(ENTRY_DIMMEMBER, returnData.getPrimaryKeyValue());
            dynamicObject.set("dimmemnumber", returnData.getNumber());
            // Names are cut to 99 characters before being stored in the display field.
            dynamicObject.set(SHOWDIMMEMBER, trimName(returnData.getName()));
        }else {
            dynamicObject.set(ENTRY_ACDIMMEMBER, returnData.getPrimaryKeyValue());
            dynamicObject.set("budimmemnumber", returnData.getNumber());
            dynamicObject.set(ACSHOWDIMMEMBER, trimName(returnData.getName()));

        }
        // The relation is recomputed after either side changes, because it depends on both member
        // numbers.
        setBudgetAndActualRelation(dynamicObject);
        setEntryEntityWildcardForm();
        // updateView pushes the values set directly on the row entity to the client.
        this.getView().updateView("entryentity");
        setRangeEnable();
    }

    private Object trimName(String name) {
        final int maxLen = 99;
        // A name of 100 characters becomes its first 99; null and shorter names are returned as
        // they are.
        if (name != null && name.length() > maxLen) {
            return name.substring(0, maxLen);
        }
        return name;
    }

    private void setBudgetAndActualRelation(DynamicObject dynamicObject) {

        String dimmer = dynamicObject.getString("dimmemnumber");
        String bu_dimmer = dynamicObject.getString("budimmemnumber");

        // Both the actual and the budget member numbers must be present; if either is null or
        // empty, iscontain is left unchanged.
        if (dimmer == null || dimmer.isEmpty() || bu_dimmer == null || bu_dimmer.isEmpty()){
            return;
        }
        boolean iscontain = true;
        Object dimNumberObj = this.getModel().getValue(DIMENSION);
        if (dimNumberObj != null){
            String dimNumber = dimNumberObj.toString();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            // View id 0 is used for EB models and for dimensions listed in View.NoViewDimNums;
            // otherwise the view is resolved from the business model and dimension number.
            Long viewId = 0L;
            if (!modelCache.getModelobj().isModelByEB()
                    &&  !View.NoViewDimNums.contains(dimNumber)){
                viewId = modelCache.getViewByBusModelAndDimNumber(getBussModelId(), dimNumber);
            }
            Member actualMember = modelCache.getMember(dimNumber, viewId, dimmer);
            Member budgetMember = modelCache.getMember(dimNumber, viewId, bu_dimmer);
            if (budgetMember != null && actualMember!= null){
                // The actual member's long number starting with the budget member's long number
                // means the actual member is the budget member itself or lies beneath it; only
                // then is iscontain set to "0". Plain string prefix, so sibling numbers sharing a
                // leading segment also match.
                if (actualMember.getLongNumber().startsWith(budgetMember.getLongNumber())){
                    iscontain = false;
                }
            }
        }
        // When either member is not found in the model cache, or the dimension is null, iscontain
        // stays true and "1" is written.
        if (iscontain){
            dynamicObject.set("iscontain", "1");
        }else {
            dynamicObject.set("iscontain", "0");
        }
    }


}
