package kd.epm.eb.formplugin.mapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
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
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.WildcardStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import org.apache.commons.collections.CollectionUtils;

/**
 * description: 系统维度成员映射表插件
 *
 * @className DimMemberMappingPlugin
 */
public class DimMemberMappingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener, EntryGridBindDataListener, IViewPluginAsyncTask {


    /**
     * Dimensions never offered in the dimnumber combo: initDimension skips any epm_dimension row
     * whose number is in this set, so only the remaining dimensions can be mapped.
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

    /**
     * Upper bound for member names written by fillDimmember through trimName; a name of 120
     * characters is stored as its first 99.
     */
    private static final int MAX_NAME_LENGTH = 99;

    /**
     * Header field holding the chosen dimension number; setUssaitAble, setBudgetAndActualRelation
     * and the member popups in click read it.
     */
    private static final String DIMENSION = "dimnumber";

    /**
     * Page-cache key for the Base64 map of dimension number to name; initDimension writes it and
     * updateDimName reads it, both through the same literal value.
     */
    private static final String DIMENSION_CACHE  = "dim_cache";

    /**
     * Header combo for the single business base-data type, used while usemorebussdata is off; its
     * items come from the registrations in eb_registmappingbill.
     */
    private static final String BIZBASEDATA = "businessbasedata";
    /**
     * Entry column with the id of the actual-side dimension member, set by fillDimmember from the
     * member popup.
     */
    private static final String ENTRY_DIMMEMBER = "dimmember";
    /**
     * Entry column with the id of the mapped base-data record; fillBizmember stores the popup's
     * primary key here as a Long.
     */
    private static final String ENTRY_BIZMEMBER = "bizmember";
    /**
     * Entry column with the id of the assist base-data record, filled when the showbizmemberext
     * popup returns.
     */
    private static final String ENTRY_BIZMEMBEREXT = "bizmemberext";
    /**
     * Toolbar keys: itemClick handles items of these two toolbars, while the button keys below
     * reach click through addClickListeners.
     */
    private static final String BTN_TOOLBAR = "advcontoolbarap";
    private static final String BTN_ADDLINE = "addentry";
    private static final String BTN_DELLINE = "deleteentry";
    private static final String BTN_WILDCARD = "wildcardentry";
    private static final String BTN_CANCEL_WILDCARD = "cancelwildcardentry";
    private static  final String BTN_TBMAIN = "tbmain";
    private static  final String BTN_REIGST = "reigst";

    /**
     * Registration field naming a base-data entity; also used as the close-callback id of the
     * registration list, so closedCallBack knows when to rebuild the type combo.
     */
    private static final String BASEDATAFIELD = "basedatafield";

    private static final String BASENAME = "basename";

    /**
     * Text cell showing the mapped record's name; clicking it opens the base-data popup, and
     * clearing it by hand wipes biznumber, bizmember and range through setNumberAndIdNull.
     */
    private static  final String SHOWBIZMEMBER = "showbizmember";

    /**
     * Text cell showing the actual-side member name; clicking it opens the member popup restricted
     * to leaf members.
     */
    private static final String SHOWDIMMEMBER = "showdimmember";

    /**
     * Header combo for the assist base-data type; queryBaseDataAndSetItem leaves out whatever type
     * is currently in businessbasedata.
     */
    private static final String BUSINESSBASEDATAEXT = "businessbasedataext";

    /**
     * Checkbox that switches on the assist side of the mapping, which shows the assist type and
     * the showbizmemberext and biznumberext columns.
     */
    private static final String USEASSISTDATA = "useassistdata";

    private static final String SHOWBIZMEMBEREXT = "showbizmemberext";

    /**
     * Entry column with the mapped record's number; a trailing % turns the row into a wildcard
     * rule, which validate and entryGridBindData treat differently from exact rows.
     */
    private static final String BIZNUMBER = "biznumber";

    private static final String BIZNUMBEREXT = "biznumberext";
    /**
     * Keys of the multi-type mode: morebussdata is the per-row main type, usemorebussdata and
     * usemoreassistdata are the header switches, and assistmorebussdata is the per-row assist
     * type.
     */
    private static final String MOREBUSSDATA = "morebussdata";
    private static final String USEMOREBUSSDATA = "usemorebussdata";
    private static final String USEMOREASSISTDATA = "usemoreassistdata";
    private static final String ASSISTMOREBUSSDATA = "assistmorebussdata";


    /**
     * Localized label passed as the third argument of the wildcard-overlap tip in
     * checkWildCardContains when the main number column is checked.
     */
    private static String getBizNumberCn() {
        return ResManager.loadKDString("业务基础资料编码"
                , "DimMemberMappingPlugin_62"
                , "epm-eb-formplugin"
                , new Object[0]);
    }

    /**
     * Same as getBizNumberCn, for the assist number column.
     */
    private static String getBizNumberExtCn() {
        return ResManager.loadKDString("辅助业务基础资料编码"
                , "DimMemberMappingPlugin_63"
                , "epm-eb-formplugin"
                , new Object[0]);
    }

    /**
     * Confirm-callback ids for the clearing prompts; confirmCallBack and initDimMember compare and
     * pass the same values as literals, so the strings must stay identical.
     */
    private static final String DIM_ENTRY_CLEAR = "dim_clear_line";

    private static final String BIZ_ENTRY_CLEAR = "biz_clear_line";

    private static final String BIZ_ENTRYEXT_CLEAR = "biz_clearext_line";

    /**
     * 基础资料是否维护层级
     */
    private boolean islevel;

    /**
     * Text cell showing the budget-side member name; its popup opens without a view and without
     * the leaf-only restriction used for showdimmember.
     */
    private static final String ACSHOWDIMMEMBER = "bushowdimmember";

    /**
     * Entry column with the id of the budget-side member, set by fillDimmember for the
     * bushowdimmember callback.
     */
    private static final String ENTRY_ACDIMMEMBER = "budimmember";

    /**
     * Header reference to the business model; its F7 is limited to the current model in
     * beforeF7Select, and changing it clears the dimension and all rows.
     */
    private static final String BUSSMODEL = "bussmodel";

    /**
     * Suffix that marks a number as a wildcard; the code tests endsWith or contains with the
     * literal of the same value.
     */
    private static final String WILDCARD = "%";

    /**
     * Entry column holding a RangeMappingEnum index; setMessageData sets ONLY for leaf records and
     * ALL_EXCLUDE for non-leaf ones.
     */
    private static final String RANGE = "range";

    /**
     * Entry column holding a WildcardStatusEnum index, set by addWildcard and cancelWildcard and
     * rewritten for every row in validate.
     */
    private static final String WILDCARD_STATUS = "wildcardstatus";


    /**
     * Declaring model as a custom control makes the platform ask onGetControl for it, and the grid
     * listener makes entryGridBindData run on each grid bind.
     */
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
        // Each of these text cells opens a popup from click instead of being typed into; the
        // control must exist on the form or the cast and call fail.
        TextEdit showbiz = (TextEdit) this.getControl(SHOWBIZMEMBER);
        showbiz.addClickListener(this);

        TextEdit showbizExt = (TextEdit) this.getControl(SHOWBIZMEMBEREXT);
        showbizExt.addClickListener(this);

        // The bussmodel F7 filter is applied in beforeF7Select; the model control gets its
        // listeners when onGetControl builds it.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(BUSSMODEL);
        basedataEdit.addBeforeF7SelectListener(this);

        TextEdit showdim = (TextEdit) this.getControl(SHOWDIMMEMBER);
        showdim.addClickListener(this);

        TextEdit acshowdim = (TextEdit) this.getControl(ACSHOWDIMMEMBER);
        acshowdim.addClickListener(this);

        this.addItemClickListeners(BTN_TOOLBAR, BTN_TBMAIN);
        this.addClickListeners(BTN_ADDLINE, BTN_DELLINE, BTN_WILDCARD, BTN_CANCEL_WILDCARD);


    }

    /**
     * loadData runs earlier and sets the async flag for large bills; in that case the setup in
     * originBeforeBindData is deferred to taskOpen, which runs once the full data is loaded.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        boolean async = CacheUtils.getBoolean(this.getPageCache(), "async");
        if (!async) {
            originBeforeBindData();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean async = CacheUtils.getBoolean(this.getPageCache(), "async");
        // In async mode a real-time job is opened; its action leads to taskOpen, which reloads the
        // bill and runs both origin bind methods in order.
        if (async) {
            asyncOpen();
        } else {
            originAfterBindData();
        }
    }

    private void setEntryEntityWildcardForm() {

    }


    /**
     * Shows either the header type combo or the per-row morebussdata column, never both, according
     * to usemorebussdata.
     */
    private void showBnussData(){
        if (getAssistDataValue(USEMOREBUSSDATA)){
            this.getView().setVisible(false, BIZBASEDATA);
            this.getView().setVisible(true, MOREBUSSDATA);
        }else {
            this.getView().setVisible(true, BIZBASEDATA);
            this.getView().setVisible(false, MOREBUSSDATA);
        }
    }

    /**
     * For a bill that is not new, locks the model and number fields and checks eb_adddimmaterule
     * for records referencing this bill's id through the column that matches its dimension; if one
     * exists the type, dimension and mode fields are locked, otherwise they are unlocked.
     */
    private void setUssaitAble() {
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        // The model field is disabled for new and existing bills alike, before the status test.
        this.getView().setEnable(false, "model");
        if (param != null && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
            String dimnumber = this.getModel().getValue(DIMENSION) == null ? null : this.getModel().getValue(DIMENSION).toString();
            // Without a dimension no referencing column can be chosen, so the fields keep their
            // current enable state.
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
                // The column name is the lowercased dimension number plus the suffix, so a
                // dimension numbered AbC is looked up through cardentity.abcdimsionmap.
                String key = dimnumber.toLowerCase() + "dimsionmap";
                qfBuilder.add("cardentity." + key,"=",pkId);
            }else{
                QFilter qf = null;
                // Other dimensions may sit in any of six user-defined columns, so the loop ORs
                // userdefined1dimsionmap through userdefined6dimsionmap into one filter.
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
            if (QueryServiceHelper.exists("eb_adddimmaterule",qfBuilder.toArrays())){
                this.getView().setEnable(false, new String[]{USEASSISTDATA, BIZBASEDATA, DIMENSION, USEMOREBUSSDATA,USEMOREASSISTDATA});
            }else{
                this.getView().setEnable(true, new String[]{USEASSISTDATA, BIZBASEDATA, DIMENSION, USEMOREBUSSDATA,USEMOREASSISTDATA});
            }

        }
    }

    /**
     * A new bill starts with the assist, multi-type and creating-organization fields hidden; the
     * model comes from the KEY_MODEL_ID custom parameter when the opener passed a nonzero id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false,new String[]{BUSINESSBASEDATAEXT, SHOWBIZMEMBEREXT,BIZNUMBEREXT,MOREBUSSDATA, "createorg", "createorgname","createorgnumber"});
        Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
        if (modelId != null && modelId != (long) 0){
            this.getModel().setValue("model",modelId);
        }
        // Depends on the model set just above: setDTAndATVisible reads the model's report type to
        // decide whether bussmodel is shown.
        setDTAndATVisible();
    }

    /**
     * In VIEW status disables saving and adding or deleting rows; other statuses leave these
     * controls as they are.
     */
    private void setEnable() {

        if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.VIEW.getValue()) {
            this.getView().setEnable(false, new String[]{"bar_save", BTN_ADDLINE, BTN_DELLINE});
        }
    }


    /**
     * Before an import, copies the registered basename for the imported type into
     * businessbasedataname and creates one entry row per element of the source entryentity array,
     * writing its bizName, dimName, bizid and dimid values.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        String businessbasedata = (String) e.getSourceData().get(BIZBASEDATA);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_registmappingbill", BASENAME, new QFilter[]{new QFilter(BASEDATAFIELD, "=", businessbasedata)});
        this.getModel().setValue("businessbasedataname", dynamicObject.getString(BASENAME));
        JSONArray entryentityArray = (JSONArray) e.getSourceData().get("entryentity");
        // Row i is read back by index right after creating it, so this assumes the entry had no
        // rows before the import began.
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
        // Uses getModelId, which is 0 when no model is selected, to clear the mapping cache of the
        // model after each import.
        BgMemMappingServiceHelper.clearCacheByModel(getModelId(), false);
    }

    /**
     * Rebuilds the items of the combo named by data (businessbasedata, morebussdata or
     * assistmorebussdata) from the registrations; the combo's current value is not changed here.
     */
    private void initBusinessbasedata(String data) {
        ItemClassTypeEdit itemc = this.getControl(data);
        List<ComboItem> com = new ArrayList<>(16);
        this.queryBaseDataAndSetItem(com, data);
        itemc.setComboItems(com);
    }

    /**
     * Rebuilds the assist type combo; because queryBaseDataAndSetItem skips the header's current
     * businessbasedata, calling this after each main-type change keeps the two types different.
     */
    private void initBusinessbasedataExt() {
        ItemClassTypeEdit itemc = this.getControl(BUSINESSBASEDATAEXT);
        List<ComboItem> com = new ArrayList<>(16);
        this.queryBaseDataAndSetItem(com, BUSINESSBASEDATAEXT);
        itemc.setComboItems(com);
    }

    /**
     * Lists every registration in eb_registmappingbill and looks up the entity names in
     * bos_entityobject; each item's caption is the entity name when one exists and the registered
     * basename otherwise, and its value is the entity number.
     */
    private void queryBaseDataAndSetItem(List<ComboItem> com, String key) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_registmappingbill", "basedatafield,basename", null);
        DynamicObject[] entityObjs = BusinessDataServiceHelper.load("bos_entityobject", "number,name", new QFilter[]{new QFilter("number", "in", query.stream().map(k -> k.getString("basedatafield")).collect(Collectors.toSet()))});
        // Entity objects without a name are dropped here, so their items fall back to the
        // registered basename.
        Map<String, String> nameMap = Arrays.stream(entityObjs).filter(k -> k != null && k.getString("name") != null).collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name")));
        Object value = this.getModel().getValue(BIZBASEDATA);
        for (DynamicObject dynamicObject : query) {
            // Several registrations of the same entity yield a single item, because an item is
            // skipped when the list already holds its value.
            if (com.stream().anyMatch(k -> k.getValue().equals(dynamicObject.getString("basedatafield")))){
                continue;
            }
            ComboItem comboItem = new ComboItem();
            LocaleString name = nameMap.get(dynamicObject.getString("basedatafield")) != null ? new LocaleString(nameMap.get(dynamicObject.getString("basedatafield"))) : new LocaleString(dynamicObject.getString(BASENAME));
            comboItem.setCaption(name);
            comboItem.setValue(dynamicObject.getString("basedatafield"));
            // For the assist combo the type currently chosen as main type is left out; with
            // businessbasedata set to bd_customer the assist list has no bd_customer item.
            if (key.equals(BUSINESSBASEDATAEXT) && value!= null && value.toString().equals(dynamicObject.getString("basedatafield"))){
                continue;
            }
            com.add(comboItem);
        }
    }

    /**
     * Routes every popup and job result by its action id; the ids match the CloseCallBack ids set
     * in click, openReigstBaseDataListPage and the async job builders.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Results of the real-time jobs are handed back to the view by ViewPluginTaskHelper and
        // nothing else in this method runs for them.
        if ("DEFAULT_ASYNC_CLOSE_CALLBACK".equals(actionId)) {
            ViewPluginTaskHelper.callBack(e.getReturnData(), this.getView());
            return;
        }
        // When the registration list returns success the main type combo is rebuilt so newly
        // registered types appear.
        if (BASEDATAFIELD.equals(actionId) && "success".equals(e.getReturnData())){
            this.initBusinessbasedata(BIZBASEDATA);
        }
        if (SHOWBIZMEMBER.equals(actionId)){
            fillBizmember(e,actionId);
            // The row index was put into the page cache by click when the popup was requested;
            // checkAssistNumber parses it, so the key must be present before this callback.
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
        // The assist-type cell callback also goes through fillBizmember with its own action id; no
        // duplicate check runs for it.
        if (ASSISTMOREBUSSDATA.equals(actionId)){
            fillBizmember(e,actionId);
        }
        if (BASEDATAFIELD.equals(actionId) && "save".equals(e.getReturnData())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("注册成功",
                    "DimMemberMappingPlugin_35", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Copies the first row picked in the member popup into the grid's first selected row: id,
     * number and trimmed name go to the actual-side fields for showdimmember and to the
     * budget-side fields otherwise, then iscontain is recomputed.
     */
    private void fillDimmember(ClosedCallBackEvent e, String key) {

        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (selectedRowCollection == null || selectedRowCollection.size()==0) {
            return;
        }
        ListSelectedRow returnData = selectedRowCollection.get(0);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int [] selectRows = entryGrid.getSelectRows();
        // Relies on the grid selection still pointing at the row whose cell opened the popup.
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
        if (SHOWDIMMEMBER.equals(key)){
            dynamicObject.set(ENTRY_DIMMEMBER, returnData.getPrimaryKeyValue());
            dynamicObject.set("dimmemnumber", returnData.getNumber());
            dynamicObject.set(SHOWDIMMEMBER, trimName(returnData.getName()));
        }else {
            dynamicObject.set(ENTRY_ACDIMMEMBER, returnData.getPrimaryKeyValue());
            dynamicObject.set("budimmemnumber", returnData.getNumber());
            dynamicObject.set(ACSHOWDIMMEMBER, trimName(returnData.getName()));

        }
        setBudgetAndActualRelation(dynamicObject);
        setEntryEntityWildcardForm();
        this.getView().updateView("entryentity");
        setRangeEnable();
    }

    /**
     * Returns the name unchanged when it has at most 99 characters, otherwise its first 99; null
     * stays null.
     */
    private Object trimName(String name) {
        if (name != null && name.length() > MAX_NAME_LENGTH) {
            return name.substring(0, MAX_NAME_LENGTH);
        }
        return name;
    }

    /**
     * Sets iscontain to 0 when the actual member lies at or below the budget member, tested by
     * long-number prefix, and to 1 otherwise; rows missing either member number are left
     * untouched.
     */
    private void setBudgetAndActualRelation(DynamicObject dynamicObject) {

        String dimmer = dynamicObject.getString("dimmemnumber");
        String bu_dimmer = dynamicObject.getString("budimmemnumber");

        if (dimmer == null || dimmer.isEmpty() || bu_dimmer == null || bu_dimmer.isEmpty()){
            return;
        }
        boolean iscontain = true;
        Object dimNumberObj = this.getModel().getValue(DIMENSION);
        if (dimNumberObj != null){
            String dimNumber = dimNumberObj.toString();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            // View 0 is used for EB models and for dimensions without views; other models take the
            // view the business model assigns to this dimension.
            Long viewId = 0L;
            if (!modelCache.getModelobj().isModelByEB()
                    &&  !View.NoViewDimNums.contains(dimNumber)){
                viewId = modelCache.getViewByBusModelAndDimNumber(getBussModelId(), dimNumber);
            }
            Member actualMember = modelCache.getMember(dimNumber, viewId, dimmer);
            Member budgetMember = modelCache.getMember(dimNumber, viewId, bu_dimmer);
            // If either member cannot be found in the model cache, iscontain stays 1. Example:
            // budget long number P and an actual long number that is P followed by a child segment
            // make the prefix test true, so iscontain becomes 0.
            if (budgetMember != null && actualMember!= null){
                if (actualMember.getLongNumber().startsWith(budgetMember.getLongNumber())){
                    iscontain = false;
                }
            }
        }
        if (iscontain){
            dynamicObject.set("iscontain", "1");
        }else {
            dynamicObject.set("iscontain", "0");
        }
    }

    /**
     * Applies a record picked in the base-data popup to the grid's first selected row: stores its
     * id, resolves the entity the record belongs to, reloads it to read number and name, and for
     * the main side also sets range and the creating organization.
     */
    private void fillBizmember(ClosedCallBackEvent e, String action) {
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // The leaf map is read before the empty-result check; only isLeaf uses it, for the main
        // side.
        Map<Long, Boolean> leafMap = getLeafMapFromCache();
        if (selectedRowCollection == null || selectedRowCollection.size() == 0) {
            return;
        } else {
            ListSelectedRow returnData = selectedRowCollection.get(0);
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
            Long primaryKeyValue = 0L;
            try {
                // Primary keys may come back as strings; a string that is not a number ends the
                // method with a tip, leaving the row unchanged.
                if (returnData.getPrimaryKeyValue() instanceof String) {
                    primaryKeyValue = Long.parseLong(returnData.getPrimaryKeyValue().toString());
                } else {
                    primaryKeyValue = (Long) returnData.getPrimaryKeyValue();
                }
            } catch (Exception ex) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据的的ID不是整形", "DimMemberMappingPlugin_0", "epm-eb-formplugin"));
                return;
            }
            // Entity resolution order: the header type first, then for the main side in multi-type
            // mode the row's morebussdata, and for the assist side either the row's
            // assistmorebussdata or the header's businessbasedataext.
            String FormId = "";
            Object FormId_new = this.getModel().getValue("businessbasedata");
            if (FormId_new != null) {
                FormId = (String) FormId_new;
            }
            if (useMorebussData() && "showbizmember".equals(action)) {
                String bussdataNumber = getBussdataNumber();
                FormId = bussdataNumber;
            }
            if (action.equals("showbizmemberext")) {
                dynamicObject.set("bizmemberext", primaryKeyValue);
                if (getAssistDataValue("usemoreassistdata")) {
                    FormId = getASssistDataNumber();
                } else {
                    FormId = this.getModel().getValue("businessbasedataext").toString();
                }
            } else {
                dynamicObject.set("bizmember", primaryKeyValue);
            }
            List<String> filed = new ArrayList<>(16);
            // Org and admin-org picks are read from their structure entities; for these the record
            // is loaded again below by the picked org number, the admin-org one with an extra view
            // filter.
            FormId = changeFormId(FormId);
            // Sets the shared islevel field, which getSelectFiled, isLeaf and getNoLeafIds read,
            // so it must run before them; filed receives the parent field name when the entity has
            // one.
            islevel = isLevelData(FormId, filed);
            // Example: a tree entity with a parent property gives id,name,number,parent; a flat
            // one gives id,name,number.
            String selectFiled = getSelectFiled(filed);

            // createorg is selected only for types listed in CREATEORG_BASEDATAS and only while
            // the header checkbox is on; otherwise setCreateorgNameAndNumber finds no such
            // property.
            if ((Boolean) this.getModel().getValue("createorg") && BgControlConstant.CREATEORG_BASEDATAS.contains(FormId)) {
                selectFiled += ",createorg";
            }

            DynamicObject doj = null;
            try {
                doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled, new QFilter[]{new QFilter("id", "=", IDUtils.toLong(returnData.getPrimaryKeyValue()))});
                if (FormId.equals("bos_org_structure")) {
                    selectFiled += ",org.id";
                    doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled,
                            new QFilter[] {
                                    new QFilter("org.number", "=", returnData.getNumber())
                            });
                }
                if ("bos_adminorg_structure".equals(FormId)) {
                    selectFiled += ",org.id";
                    doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled,
                            new QFilter[]{
                                    new QFilter("org.number", "=", returnData.getNumber()).and("view.number", "=", "01")
                            });
                }
            } catch (Exception exception) {
                // Any failure while loading is rethrown as KDBizException carrying the original
                // message.
                throw new KDBizException(exception.getMessage());
            }
            // With a Long key and a popup number, the loaded record's number and name win and the
            // popup's values fill only what is empty; with no popup number, or a non-Long key,
            // failCheckAndSetNameAndNumberBoolean requires both on the record and stops the method
            // if either is missing.
            if (returnData.isPkLongType()) {
                if (returnData.getNumber() == null) {
                    if (failCheckAndSetNameAndNumberBoolean(action, dynamicObject, doj)) return;
                } else {
                    String number = doj.getString("number");
                    String name = doj.getString("name");
                    if (StringUtils.isEmpty(number)) {
                        number = returnData.getNumber();
                    }
                    if (StringUtils.isEmpty(name)) {
                        name = returnData.getName();
                    }
                    if (action.equals("showbizmemberext")) {
                        dynamicObject.set("biznumberext", number);
                        dynamicObject.set("showbizmemberext", name);
                    } else {
                        // The assist-type cell callback records only the number, in the column
                        // named by the action.
                        if ("assistmorebussdata".equals(action)) {
                            dynamicObject.set("assistmorebussdata", number);
                        } else {
                            dynamicObject.set("biznumber", number);
                            dynamicObject.set("showbizmember", name);
                        }
                    }
                }
            } else {
                if (failCheckAndSetNameAndNumberBoolean(action, dynamicObject, doj)) return;
            }
            // Only the main member decides range and the creating organization; the assist side
            // and the assist-type callback skip this.
            if (action.equals("showbizmember")) {
                boolean leaf = isLeaf(doj, FormId, filed, leafMap);
                setMessageData(leaf, dynamicObject, doj, filed);
                if ((Boolean) this.getModel().getValue("createorg") && BgControlConstant.CREATEORG_BASEDATAS.contains(FormId)) {
                    setCreateorgNameAndNumber(dynamicObject, doj);
                }
            }

            setEntryEntityWildcardForm();

            this.getView().updateView("entryentity");
            setRangeEnable();
        }
    }

    /**
     * Copies the name and number of the record's createorg reference into the row; nothing is
     * written when the property was not loaded or is empty.
     */
    public void setCreateorgNameAndNumber(DynamicObject dynamicObject, DynamicObject doj) {
        if (doj.containsProperty("createorg") && doj.get("createorg") != null) {
            DynamicObject createOrgDynamicObj = doj.getDynamicObject("createorg");
            dynamicObject.set("createorgname", createOrgDynamicObj.getString("name"));
            dynamicObject.set("createorgnumber", createOrgDynamicObj.getString("number"));
        }
    }

    /**
     * Returns true when the caller must stop: a missing number or name shows a tip, and any
     * exception, including one from a null record, shows a general tip. On false the number and
     * name have been written to the columns for the action.
     */
    public boolean failCheckAndSetNameAndNumberBoolean(String action, DynamicObject dynamicObject, DynamicObject doj) {
        try {
            if(doj.getString("number") == null || doj.getString("number").isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据没有“编码”。", "DimMemberMappingPlugin_2", "epm-eb-formplugin"));
                return true;
            }
            if(doj.getString("name") == null || doj.getString("name").isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("该数据没有“名称”。", "DimMemberMappingPlugin_3", "epm-eb-formplugin"));
                return true;
            }
            if (action.equals("showbizmemberext")) {
                dynamicObject.set("biznumberext", doj.getString("number"));
                dynamicObject.set("showbizmemberext", doj.getString("name"));
            } else {
                if ("assistmorebussdata".equals(action)) {
                    dynamicObject.set("assistmorebussdata", doj.getString("number"));
                } else {
                    dynamicObject.set("biznumber", doj.getString("number"));
                    dynamicObject.set("showbizmember", doj.getString("name"));
                }
            }
            return false;
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("数据缺少编码或名称。", "DimMemberMappingPlugin_4", "epm-eb-formplugin"));
            return true;
        }
    }

    private void setRangeEnable() {
    }

    /**
     * Maps the org and admin-org entities to their structure entities; any other form id, null
     * included, passes through unchanged. isLevelData, the loads and the leaf checks all use the
     * mapped id.
     */
    private String changeFormId(String formId) {
        if ("bos_org".equals(formId)) {
            return "bos_org_structure";
        } else if ("bos_adminorg".equals(formId)) {
            return "bos_adminorg_structure";
        } else {
            return formId;
        }
    }

    /**
     * A leaf record maps only itself (ONLY). A non-leaf record maps ONLY in multi-type mode and
     * ALL_EXCLUDE otherwise, and in that case the header flag isexitnoleaf is raised.
     */
    private void setMessageData(boolean leaf, DynamicObject dynamicObject, DynamicObject doj, List<String> filed) {
        if (leaf) {
            dynamicObject.set("range", Integer.valueOf(RangeMappingEnum.ONLY.getIndex()));
        } else {
            Object usemorebussdata = this.getModel().getValue("usemorebussdata");
            if (Boolean.TRUE.equals(usemorebussdata)) {
                dynamicObject.set("range", Integer.valueOf(RangeMappingEnum.ONLY.getIndex()));
            } else {
                dynamicObject.set("range", RangeMappingEnum.ALL_EXCLUDE.getIndex());
                this.getModel().setValue("isexitnoleaf", Boolean.valueOf(true));
            }
        }
    }

    /**
     * Builds the select list for loadSingle; filed must already hold the parent field when islevel
     * is true, as isLevelData ensures, or get(0) fails.
     */
    private String getSelectFiled(List<String> levelData) {
        if (islevel) {
            String value = levelData.get(0);
            return "id,name,number," + value;
        } else {
            return "id,name,number";
        }
    }

    /**
     * The leaf answers live in the page cache as a Base64-serialized map from record id to leaf
     * flag, so later events of the same page can reuse them; a missing entry yields a new empty
     * map.
     */
    private Map<Long, Boolean> getLeafMapFromCache() {
        String strLeaf = this.getPageCache().get("leafMapCache");
        Map<Long, Boolean> leafMap = null;
        if (strLeaf != null) {
            leafMap = (Map<Long, Boolean>) SerializationUtils.deSerializeFromBase64(strLeaf);
        }
        if (leafMap == null) {
            leafMap = new HashMap<>(16);
        }
        return leafMap;
    }

    /**
     * Writes the whole map back; callers change the map they read and must call this for the
     * change to persist.
     */
    private void updateLeafMapToCache(Map<Long, Boolean> leafMap) {
        if (leafMap == null) {
            leafMap = new HashMap<>(16);
        }
        this.getPageCache().put("leafMapCache", SerializationUtils.serializeToBase64(leafMap));
    }

    /**
     * Returns the ids among ids that are parents of some record of formId, that is non-leaf ones.
     * Cached flags answer known ids; the rest are found with one query over the parent field, and
     * their flags are cached afterwards.
     */
    private Set<Long> getNoLeafIds(Set<Long> ids, String formId, List<String> filed) {
        Set<Long> result = new HashSet<>(10);
        // With no hierarchy or no ids the result is empty, so every record counts as a leaf.
        if (!islevel || ids == null || ids.isEmpty() || filed == null || filed.isEmpty()) {
            return result;
        }
        Set<Long> queryIds = new HashSet<>();
        Map<Long, Boolean> leafMap = getLeafMapFromCache();
        Boolean leaf = null;
        for (Long id : ids) {
            leaf = leafMap.get(id);
            if (leaf == null) {
                queryIds.add(id);
            } else if (!leaf) {
                result.add(id);
            }
        }
        // Example: ids {1, 2} with 1 cached as leaf and 2 unknown; if some record has parent 2 the
        // result is {2} and 2 is cached as false.
        if (!queryIds.isEmpty()) {
            String value = filed.get(0);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter(value, "in", ids));
            // For the org structure entities only rows of the view returned by
            // DimMappingImportUtils.getOrgView and with isfreeze 0 count as children.
            if ("bos_org_structure".equals(formId) || "bos_adminorg_structure".equals(formId)) {
                qfBuilder.add(new QFilter("view", "=", DimMappingImportUtils.getOrgView(formId)));
                qfBuilder.add(new QFilter("isfreeze", "=", '0'));
            }
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryNoLeaf", formId, value, qfBuilder.toArray(), null)) {
                while (ds.hasNext()) {
                    result.add(ds.next().getLong(value));
                }
            }
            // Only the queried ids get new flags: true when no child was found, false otherwise.
            for (Long id : queryIds) {
                leafMap.put(id, !result.contains(id));
            }
            updateLeafMapToCache(leafMap);
        }
        return result;
    }

    /**
     * Without a hierarchy every record is a leaf. Otherwise the id, taken from org.id for the org
     * structures, is answered from leafMap or by testing whether any record names it as parent,
     * and the answer is cached.
     */
    private boolean isLeaf(DynamicObject doj, String formId, List<String> filed, Map<Long, Boolean> leafMap) {
        if (islevel) {
            if (leafMap == null) {
                leafMap = new HashMap<>(10);
            }
            Long id = null;
            if (!formId.equals("bos_org_structure") && !formId.equals("bos_adminorg_structure")) {
                id = doj.getLong("id");
            } else {
                id = doj.getLong("org.id");
            }
            if (leafMap.containsKey(id)) {
                return leafMap.get(id);
            } else {
                String value = filed.get(0);
                QFBuilder qfBuilder = new QFBuilder();
                if (!formId.equals("bos_org_structure") && !formId.equals("bos_adminorg_structure")) {
                    qfBuilder.add(new QFilter(value, "=", doj.getLong("id")));
                } else {
                    qfBuilder.add(new QFilter(value, "=", doj.getLong("org.id")));
                }
                if (QueryServiceHelper.exists(formId, qfBuilder.toArrays())) {
                    leafMap.put(id, false);
                    updateLeafMapToCache(leafMap);
                    return false;
                } else {
                    leafMap.put(id, true);
                    updateLeafMapToCache(leafMap);
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Handles the answers of the clearing prompts raised by initDimMember and initBizMember, plus
     * the refresh and close prompts; each No branch of a clearing prompt undoes the field change
     * that raised it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String action = e.getCallBackId();
        //清空分录确认
        if ("dim_clear_line".equals(action)) {
            // Most branches compare the raw result value with Yes; only click_confirm compares the
            // MessageBoxResult enum.
            if (e.getResultValue().equals("Yes")) {
                //确认 删除分录数据
                clearLine();
            } else {
                //取消 设置维度编码旧值
                setOldData("dimnumber");
            }
        } else if ("biz_clear_line".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                //确认 删除分录和分录扩展数据
                clearLine();
                clearValue();
            } else {
                //取消 设置基础资料
                setOldData("businessbasedata");
            }
        } else if ("biz_clearext_line".equals(action)) {
            // Toggling the assist side re-lays out the assist fields, clears the assist type and
            // all rows; No flips the checkbox back.
            if (e.getResultValue().equals("Yes")) {
                showdata();
                //删除分录和分录扩展分录
                clearValue();
                clearLine();
            } else {
                setUssistValue("useassistdata");
            }
        } else if ("businessbasedataext".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                //删除分录
                clearLine();
            } else {
                //设置基础资料原值
                setOldData("businessbasedataext");
            }
        } else if ("usemorebussdata".equals(action)) {
            // Confirming the multi-type switch swaps header and row type fields and clears rows;
            // either answer then sets createorg off, which runs its propertyChanged case and
            // clears the organization columns.
            if (e.getResultValue().equals("Yes")) {
                showMorebussdata();
                showBnussData();
                clearLine();
            } else {
                setUssistValue("usemorebussdata");
                showBnussData();
            }
            //取消勾选创建组织
            this.getModel().setValue("createorg", false);
        } else if ("usemoreassistdata".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                showdata();
                //删除分录和分录扩展分录
                clearValue();
                clearLine();
            } else {
                setUssistValue("usemoreassistdata");
            }
        } else if ("refreshBaseData_actionId".equals(action)) {
            if (e.getResultValue().equals("Yes")) {
                // 刷新基础资料
                if (CacheUtils.getBoolean(this.getPageCache(), "async")) {
                    asyncRefreshBaseData();
                } else {
                    taskRefreshBaseData();
                }
            }
        } else if ("click_confirm".equals(action)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().close();
            }
        }
    }

    /**
     * 取消 设置旧值
     */
    private void setOldData(String businessbasedataext) {
        // Restores the value saved in oldData by setDataToPageChache; beginInit and endInit around
        // the write keep it from being handled as a new change that would raise the prompt again.
        this.getModel().beginInit();
        //设置旧值
        String oldData = this.getPageCache().get("oldData");
        // oldData is one slot shared by dimnumber, businessbasedata, businessbasedataext,
        // usemorebussdata and morebussdata, so it holds the old value of whichever of them changed
        // last.
        if (oldData != null) {
            this.getModel().setValue(businessbasedataext, oldData);
        }
        this.getView().updateView(businessbasedataext);
        this.getModel().endInit();
    }

    /**
     * 取反复选框的值
     */
    private void setUssistValue(String key) {
        // Undoes a checkbox change after No by writing the opposite of its current value, in init
        // mode so the prompt is not raised again.
        this.getModel().beginInit();
        if (getAssistDataValue(key)) {
            this.getModel().setValue(key, false);
        } else {
            this.getModel().setValue(key, true);
        }
        this.getView().updateView(key);
        this.getModel().endInit();
    }

    /**
     * Only the bussmodel F7 is filtered here, to records of the current model, keeping any filters
     * the control already has; the model F7 gets its filter from beforeF7Select_model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (e.getSource() instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
            //查询过滤器
            if ("model".equals(basedataEdit.getKey())) {
                beforeF7Select_model(e);
            }else if ("bussmodel".equals(basedataEdit.getKey())){
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl("bussmodel")).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.add(new QFilter("model", "=", getModelId()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    /**
     * 数据模型过滤器
     */
    protected void beforeF7Select_model(BeforeF7SelectEvent e) {
        // The model filter itself comes from PluginUtils.setModelFilter.
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Header fields that decide what rows mean store their old value first, so a declined
        // prompt can restore it.
        String propNmae = e.getProperty().getName();
        switch (propNmae) {
            case "model":
                // A new model reloads the dimension list; the chosen dimension and rows are not
                // cleared here.
                initDimension(getSelModel());
                break;
            case "dimnumber":
                // initDimMember receives the header entity from the change set and may clear rows
                // or ask first.
                setLongumberAndNumberToPageChache(propNmae);
                setDataToPageChache(e);
                initDimMember(getDimMapping(e));
                break;
            case "businessbasedata":
                // The old type is stored before initBizMember may prompt, and the assist list is
                // rebuilt so it no longer offers the new main type.
                setDataToPageChache(e);
                initBizMember("businessbasedata");
                initBusinessbasedataExt();
                ChangeData[] changeSet = e.getChangeSet();
                Object newValue = changeSet[0].getNewValue();
                // createorg is offered only for types in CREATEORG_BASEDATAS or in multi-type
                // mode; hiding it also unchecks it, which runs the createorg case below.
                if ((newValue != null && BgControlConstant.CREATEORG_BASEDATAS.contains(newValue.toString())) || getAssistDataValue("usemorebussdata")) {
                    this.getView().setVisible(true, new String[] {"createorg"});
                } else {
                    this.getView().setVisible(false, new String[] {"createorg"});
                    //隐藏创建组织时 将checkbox取消勾选并触发checkbox事件 清空创建组织的名称和编码。
                    this.getModel().setValue("createorg", false);
                }
                // 任意基础资料下，是否跨组织引用只能为false
                this.getView().setEnable(false, new String[] {"forforeign"});
                // forforeign is forced off and locked after any main-type change; the createorg
                // case unlocks it while createorg is checked.
                this.getModel().setValue("forforeign", false);
                break;
            case "useassistdata":
                initBizMember("useassistdata");
                break;
            case "usemoreassistdata":
                initBizMember("usemoreassistdata");
                break;
            case "assistmorebussdata":
                // A per-row assist type equal to the main type is rejected before the row's assist
                // member is cleared.
                checkAssistMoreBussData("assistmorebussdata");
                setAssistDataValue(e);
                break;
            case "businessbasedataext":
                setDataToPageChache(e);
                initBizMember("businessbasedataext");
                // showTips rejects an assist type chosen before a main type and sets the assist
                // columns' visibility.
                showTips();
                break;
            case "usemorebussdata":
                // Switching multi-type mode stores the old flag, may prompt to clear rows, swaps
                // the type fields, and leaves createorg off and forforeign locked.
                setDataToPageChache(e);
                initBizMember("usemorebussdata");
                showBnussData();
                //多业务基础资料启用后创建组织必为false
                this.getModel().setValue("createorg", false);
                this.getView().setEnable(false, new String[] {"forforeign"});
                this.getModel().setValue("forforeign", false);
                break;
            case "morebussdata":
                // A per-row type is checked against the assist types, then the selected row's main
                // member fields are cleared.
                checkAssistMoreBussData("morebussdata");
                setDataToPageChache(e);
                setbussdatavalue();
                break;
            case "bussmodel":
                // setValueNull empties dimnumber and all rows before the dimension list is rebuilt
                // for the new business model.
                setValueNull();
                initDimension(getSelModel());
                break;
            case "bushowdimmember":
            case "showdimmember":
            case "showbizmemberext":
            case "showbizmember":
                // Typing into or clearing one of the name cells clears its ids; only the main name
                // refreshes the grid right away.
                setNumberAndIdNull(propNmae, e);
                if ("showbizmember".equals(propNmae)) {
                    this.getView().updateView("entryentity");
                }
                break;
            case "createorg":
                // cache 重设了新值
                if (this.getPageCache().get("resetCreateOrgCache") != null) {
                    this.getPageCache().remove("resetCreateOrgCache");
                    return;
                }
                ChangeData changeData = e.getChangeSet()[0];
                Boolean createOrg = (Boolean) changeData.getNewValue();
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                // 是否更新分录
                if (createOrg) {
                    // Set可去重
                    Map<String, Set<Long>> bizIds = new HashMap<>();
                    // 多业务基础资料启用：遍历分录
                    if (getAssistDataValue("usemorebussdata")) {
                        // In multi-type mode ids are grouped by each row's own type; rows whose
                        // type is not in CREATEORG_BASEDATAS add nothing.
                        int count = this.getModel().getEntryRowCount("entryentity");
                        for (int i = 0; i < count; i++) {
                            addToBizIds(bizIds, i);
                        }
                    } else {
                        Object bizBaseData = this.getModel().getValue("businessbasedata");
                        // Leaves the whole case early, without touching visibility or forforeign,
                        // when no header type is set, when the type has no creating organization,
                        // or when a wildcard row made the checkbox revert.
                        if (bizBaseData == null || addToBizIdsByBizBaseData(createOrg, bizIds, (String)bizBaseData)) return;
                    }

                    // One load per type, after which each row looks its record up by bizmember id.
                    Map<String, Map<Long, DynamicObject>> bizBaseDatas = new HashMap<>(bizIds.size());
                    addToBizBaseDatas(bizIds, bizBaseDatas);
                    if (!bizBaseDatas.isEmpty()) {
                        updateCreateorgNameAndNumber(bizBaseDatas);
                    }

                    this.getView().updateView("entryentity");
                } else {
                    // 取消勾选
                    for (int i = 0; i < rowCount; i ++) {
                        // Unchecking clears the organization name and number in every row.
                        setRowCreateorgNameAndNumber(i);
                    }
                    this.getView().updateView("entryentity");
                }
                // The organization columns and forforeign follow the checkbox; forforeign is also
                // reset to false when it turns off.
                this.getView().setVisible(createOrg,new String[] {"createorgname", "createorgnumber"});
                this.getView().setEnable(createOrg,new String[] {"forforeign"});
                if (!createOrg) {
                    this.getModel().setValue("forforeign", false);
                }
                setRangeEnable();
                this.getView().updateView("entryentity");
                break;
        }
    }

    /**
     * For each row, finds the loaded record of the row's type (row morebussdata in multi-type
     * mode, otherwise the header type) by bizmember id and copies its createorg name and number;
     * rows without an id or a loaded record keep their values.
     */
    public void updateCreateorgNameAndNumber(Map<String, Map<Long, DynamicObject>> bizBaseDatas) {
        int count = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
            String baseDataType = getAssistDataValue("usemorebussdata") ? entryRowEntity.getString("morebussdata") : (String)getModel().getValue("businessbasedata");
            if (StringUtils.isNotEmpty(baseDataType) && entryRowEntity.get("bizmember") != null && entryRowEntity.getLong("bizmember") != 0 && bizBaseDatas.containsKey(baseDataType)  && bizBaseDatas.get(baseDataType) != null && bizBaseDatas.get(baseDataType).containsKey(entryRowEntity.getLong("bizmember"))) {
                DynamicObject dynamicObject = bizBaseDatas.get(baseDataType).get(entryRowEntity.getLong("bizmember"));
                if (dynamicObject != null && dynamicObject.containsProperty("createorg")) {
                    DynamicObject createorg = dynamicObject.getDynamicObject("createorg");
                    if (createorg != null) {
                        entryRowEntity.set("createorgname", createorg.getString("name"));
                        entryRowEntity.set("createorgnumber", createorg.getString("number"));
                    }
                }
            }
        }
    }

    /**
     * Loads the createorg of every collected id per type through the cache-backed loader and
     * indexes the results by id; for a repeated id the later object wins.
     */
    public void addToBizBaseDatas(Map<String, Set<Long>> bizIds, Map<String, Map<Long, DynamicObject>> bizBaseDatas) {
        for (Map.Entry<String, Set<Long>> entry : bizIds.entrySet()) {
            String baseData = entry.getKey();
            Set<Long> memberbizIds = entry.getValue();
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(baseData, "createorg", new QFilter[]{new QFilter("id", "in", memberbizIds)});
            Map<Long, DynamicObject> ids = dynamicObjectMap.values().stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
            bizBaseDatas.put(baseData, ids);
        }
    }

    /**
     * Returns true when the caller must stop: the type has no creating organization, or some row's
     * biznumber contains %. In the latter case a tip names the 1-based row, so row index 2 is
     * reported as row 3, and the checkbox is flipped back with the skip flag set. On false, bizIds
     * holds the type with every nonzero bizmember id.
     */
    public boolean addToBizIdsByBizBaseData(Boolean createOrg, Map<String, Set<Long>> bizIds, String bizBaseData) {
        if (!BgControlConstant.CREATEORG_BASEDATAS.contains(bizBaseData)) {
            return true;
        }
        //校验是否含有通配符
        int count = getModel().getEntryRowCount("entryentity");
        Set<Long> baseDataIds = new HashSet<>(count);
        for (int i = 0; i < count; i++) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
            if (entryRowEntity.get("bizmember") != null && entryRowEntity.getLong("bizmember") != 0) {
                baseDataIds.add(entryRowEntity.getLong("bizmember"));
            }
            if (StringUtils.isNotEmpty(entryRowEntity.getString("biznumber")) && entryRowEntity.getString("biznumber").contains("%")) {
                getView().showTipNotification(ResManager.loadResFormat("第%1$s行业务基础资料有开启通配符，开启“创建组织”请先取消通配符。", "DimMemberMappingPlugin_77", "epm-eb-formplugin", i + 1));
                getPageCache().put("resetCreateOrgCache", "1");
                getModel().setValue("createorg", !createOrg);
                return true;
            }
        }
        bizIds.put(bizBaseData, baseDataIds);
        return false;
    }

    /**
     * Adds row i's bizmember id under its row type; rows whose type is not in CREATEORG_BASEDATAS,
     * empty ones included, are ignored.
     */
    public void addToBizIds(Map<String, Set<Long>> bizIds, int i) {
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
        String moreBaseData = entryRowEntity.getString("morebussdata");
        if (!BgControlConstant.CREATEORG_BASEDATAS.contains(moreBaseData)) {
            return;
        }
        if (StringUtils.isNotEmpty(moreBaseData)) {
            if (!bizIds.containsKey(moreBaseData)) {
                bizIds.put(moreBaseData, new HashSet<>());
            }
            Set<Long> baseDataIds = bizIds.get(moreBaseData);
            baseDataIds.add(entryRowEntity.getLong("bizmember"));
        }
    }

    public void setRowCreateorgNameAndNumber(int i) {
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
        entryRowEntity.set("createorgname", null);
        entryRowEntity.set("createorgnumber", null);
    }

    /**
     * Clears the assist member of the row that changed, taken from the change set when present and
     * from the grid selection otherwise; only the first such row is cleared, and nothing happens
     * without a row.
     */
    private void setAssistDataValue(PropertyChangedArgs e) {

        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();

        if (e != null && e.getChangeSet() != null) {
            selectRows = new int[e.getChangeSet().length];
            for (int i = 0; i < e.getChangeSet().length; i++) {
                selectRows[i] = e.getChangeSet()[i].getRowIndex();
            }
        }
        if (selectRows.length < 1) {
            return;
        }
        getModel().setValue("showbizmemberext", null, selectRows[0]);
        getModel().setValue("biznumberext", null, selectRows[0]);
        getModel().setValue("bizmemberext", null, selectRows[0]);
    }

    /**
     * After a member pick in row index, and only when that row has both a main and an assist
     * number, scans all rows for a repeated key of main number, range and assist number, or of
     * bizmember id, organization number, range and assist number when createorg is on; each repeat
     * shows a tip and clears the just-picked fields of row index.
     */
    private void checkAssistNumber(String key, String indexStr) {
        // index comes from the page-cache key index written by click; a missing key makes parseInt
        // throw.
        int index = Integer.parseInt(indexStr);
        String bizMemberRangeExtKey = null;
        Object bizNumberObj = getModel().getValue("biznumber", index);
        Object bizNumberExtObj = getModel().getValue("biznumberext", index);

        if (bizNumberObj != null && bizNumberExtObj != null) {
            DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
            // 记录已出现的组合键及其所在行，再次出现即为重复
            Map<String, Integer> bizMemberRangeExtMap = new HashMap<>(16);
            if (CollectionUtils.isEmpty(entrys)) {
                return;
            }
            // Example: rows 1 and 4 (1-based) both with number A01, range 1 and assist B02 and
            // createorg off give the same key, so the tip names row 4 and row 1 and the edited row
            // loses its pick.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                String bizNumber = entry.getString("biznumber");
                String range = entry.getString("range");
                String bizNumberExt = entry.getString("biznumberext");

                // Rows lacking either number take no part in the check.
                if (!StringUtils.isNotEmpty(bizNumber) || !StringUtils.isNotEmpty(bizNumberExt)) {
                    continue;
                }
                String baseDataType;
                if (getAssistDataValue("usemorebussdata")) {
                    baseDataType = entry.getString("morebussdata");
                }else {
                    baseDataType = (String)getModel().getValue("businessbasedata");
                }
                if ((Boolean)getModel().getValue("createorg")) {
                    bizMemberRangeExtKey = entry.getString("bizmember") + entry.getString("createorgnumber") + range + bizNumberExt;
                }else {
                    bizMemberRangeExtKey = bizNumber + range + bizNumberExt;
                }
                if (bizMemberRangeExtMap.containsKey(bizMemberRangeExtKey)) {
                    int rowIndex = bizMemberRangeExtMap.get(bizMemberRangeExtKey);
                    if ((Boolean)getModel().getValue("createorg")) {
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1$s行与第%2$s行的业务基础资料ID+范围+创建组织编码+辅助业务基础资料重复，同一业务基础资料ID+范围+创建组织编码+辅助业务基础资料不允许映射多个维度成员。", "DimMemberMappingPlugin_72", "epm-eb-formplugin", i + 1, rowIndex + 1));
                    }else {
                        this.getView().showTipNotification(ResManager.loadResFormat("第%1$s行与第%2$s行的业务基础资料编码+范围+辅助业务基础资料重复，同一业务基础资料编码+范围+辅助业务基础资料不允许映射多个维度成员。", "DimMemberMappingPlugin_71", "epm-eb-formplugin", i + 1, rowIndex + 1));
                    }
                    //缓存需要清空的分录行
                    getPageCache().put("clearEntryRow", IDUtils.toString(index));

                    // bizMemberExt相关
                    if ("showbizmemberext".equals(key)) {
                        // Clearing the name cell runs propertyChanged, whose setNumberAndIdNull
                        // clears the ids of the row saved under clearEntryRow when no grid row is
                        // selected.
                        getModel().setValue(key, null, index);
                        getModel().setValue("biznumberext", null, index);
                    }
                    // bizMember相关
                    else if ("showbizmember".equals(key)) {
                        getModel().setValue(key, null, index);
                        getModel().setValue("biznumber", null, index);
                        getModel().setValue("range", null, index);
                    }
                }else {
                    // Only the first row with a key is stored, so later repeats are all reported
                    // against it.
                    bizMemberRangeExtMap.put(bizMemberRangeExtKey, i);
                }
            }
        }
    }

    /**
     * Checks a per-row type change in the first selected row, or row 0 when none: an assist type
     * may not equal the header type in single-type mode or the row's type in multi-type mode, and
     * a row type may not equal the header assist type or the row's assist type; a rejected value
     * is cleared with a tip.
     */
    private void checkAssistMoreBussData(String key) {

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        int i = 0;
        if (selectRows.length != 0) {
            i = selectRows[0];
        }

        if ("assistmorebussdata".equals(key)) {
            Object assistData = getModel().getValue("assistmorebussdata", i);
            if (assistData != null) {
                Object bizBaseData = getModel().getValue("businessbasedata");
                Object moreBussData = getModel().getValue("morebussdata", i);
                if (bizBaseData != null && !this.getAssistDataValue("usemorebussdata")) {
                    if (StringUtils.equals(bizBaseData.toString(), assistData.toString())) {
                        this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与业务基础资料一致。", "DimMemberMappingPlugin_56", "epm-eb-formplugin", new Object[0]));
                        getModel().setValue("assistmorebussdata", null, i);
                    }
                } else if (moreBussData != null && StringUtils.equals(assistData.toString(), moreBussData.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    getModel().setValue("assistmorebussdata", null, i);
                }
            }
        } else if ("morebussdata".equals(key)) {
            Object moreBussData = getModel().getValue("morebussdata", i);
            if (moreBussData != null) {
                if (getModel().getValue("businessbasedataext") != null && moreBussData.equals(getModel().getValue("businessbasedataext"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    getModel().setValue("morebussdata", null, i);
                }

                Object assistData = getModel().getValue("assistmorebussdata", i);
                if (assistData != null && StringUtils.equals(moreBussData.toString(), assistData.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin", new Object[0]));
                    getModel().setValue("morebussdata", null, i);
                }
            }
        }
    }

    /**
     * Clears the ids behind a name cell only when it goes from empty to filled or from filled to
     * empty; replacing one name with another keeps them. Example: clearing showbizmember empties
     * biznumber, bizmember and range of the row.
     */
    private void setNumberAndIdNull(String key, PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        String newValue_s = "";
        String oldValue_s = "";
        if (newValue != null) {
            newValue_s = newValue.toString();
        }

        if (oldValue != null) {
            oldValue_s = oldValue.toString();
        }
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        int index = 0;
        if ((newValue_s.isEmpty() && !oldValue_s.isEmpty()) || (!newValue_s.isEmpty() && oldValue_s.isEmpty())) {
            if ("bushowdimmember".equals(key)) {
                getModel().setValue("budimmember", null);
                getModel().setValue("budimmemnumber", null);
            } else if ("showdimmember".equals(key)) {
                getModel().setValue("dimmember", null);
                getModel().setValue("dimmemnumber", null);
            } else if ("showbizmemberext".equals(key)) {
                // Target row: the grid's first selected row, else the row saved under
                // clearEntryRow by checkAssistNumber, else the no-index setValue form.
                if(selectRows.length > 0){
                    index = selectRows[0];
                    getModel().setValue("biznumberext", null, index);
                    getModel().setValue("bizmemberext", null, index);
                }else if (StringUtils.isNotEmpty(getPageCache().get("clearEntryRow"))) {
                    index = Integer.parseInt(getPageCache().get("clearEntryRow"));
                    getModel().setValue("biznumberext", null, index);
                    getModel().setValue("bizmemberext", null, index);
                }else {
                    getModel().setValue("biznumberext", null);
                    getModel().setValue("bizmemberext", null);
                }
            } else if ("showbizmember".equals(key)) {
                if(selectRows.length > 0){
                    index = selectRows[0];
                    getModel().setValue("biznumber", null, index);
                    getModel().setValue("bizmember", null, index);
                    getModel().setValue("range", null, index);
                }else if (StringUtils.isNotEmpty(getPageCache().get("clearEntryRow"))) {
                    index = Integer.parseInt(getPageCache().get("clearEntryRow"));
                    getModel().setValue("biznumber", null, index);
                    getModel().setValue("bizmember", null, index);
                    getModel().setValue("range", null, index);
                }else {
                    getModel().setValue("biznumber", null);
                    getModel().setValue("bizmember", null);
                    getModel().setValue("range", null);
                }
                setRangeEnable();
            }
        }
    }

    /**
     * Setting dimnumber to null also runs the dimnumber case of propertyChanged, whose silent
     * checks fail without a dimension and clear the rows; the explicit delete follows.
     */
    private void setValueNull() {

        getModel().setValue("dimnumber", null);
        getModel().deleteEntryData("entryentity");

    }

    /**
     * Clears the main member of the grid's first selected row after its type changed; a selection
     * must exist or the index access fails.
     */
    private void setbussdatavalue() {

        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        getModel().setValue("showbizmember", null, selectRows[0]);
        getModel().setValue("biznumber", null, selectRows[0]);
        getModel().setValue("bizmember", null, selectRows[0]);

    }

    /**
     * Applies the multi-type switch after Yes: on shows and fills the morebussdata column and
     * hides the header type, off does the reverse and empties the header type.
     */
    private void showMorebussdata() {
        Object value = getModel().getValue("usemorebussdata");
        if (value != null) {
            if ((Boolean)value) {
                this.getView().setVisible(true, new String[]{"morebussdata"});
                this.getView().setVisible(false, new String[]{"businessbasedata"});
                initBusinessbasedata("morebussdata");
            } else {
                this.getView().setVisible(false, new String[]{"morebussdata"});
                this.getView().setVisible(true, new String[]{"businessbasedata"});
                getModel().setValue("businessbasedata", "");
            }
        }
    }

    private void setLongumberAndNumberToPageChache(String propNmae) {

    }

    /**
     * Saves the change's old value as a string under oldData; a null old value, as on a first
     * selection, leaves the slot as it was.
     */
    private void setDataToPageChache(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null && changeSet[0].getOldValue() != null) {
            this.getPageCache().put("oldData", changeSet[0].getOldValue().toString());
        }
    }

    /**
     * In single-type mode an assist type needs a main type first, so a lone assist type is cleared
     * with a tip; the assist columns show when an assist type is set or useassistdata is on.
     */
    private void showTips() {
        Object value = getModel().getValue("businessbasedata");
        Object valueExt = getModel().getValue("businessbasedataext");
        if (value == null && valueExt != null && !useMorebussData()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_36", "epm-eb-formplugin", new Object[0]));
            getModel().setValue("businessbasedataext", null);
        }
        if (valueExt == null && !getAssistDataValue("useassistdata")) {
            this.getView().setVisible(false, new String[]{"showbizmemberext", "biznumberext"});
        } else {
            this.getView().setVisible(true,new String[]{"showbizmemberext", "biznumberext"});
        }
    }

    private void clearValue() {

        this.getModel().setValue("businessbasedataext", null);
    }

    /**
     * Three layouts: assist off hides every assist field; assist on with multi-assist shows the
     * per-row assist type and hides the header assist type; assist on without it shows the header
     * assist type instead.
     */
    private void showdata() {

        //如果启用辅助业务基础资料
        if (getAssistDataValue("useassistdata") && getAssistDataValue("usemoreassistdata")) {
            this.getView().setVisible(true, new String[]{"usemoreassistdata", "assistmorebussdata"
                    , "showbizmemberext", "biznumberext"});
            this.getView().setVisible(false, new String[]{"businessbasedataext"});
        } else if (getAssistDataValue("useassistdata") && !getAssistDataValue("usemoreassistdata")) {
            this.getView().setVisible(true, new String[]{"usemoreassistdata", "businessbasedataext"
                    , "showbizmemberext", "biznumberext"});
            this.getView().setVisible(false, new String[]{"assistmorebussdata"});
        } else {
            this.getView().setVisible(false, new String[]{"usemoreassistdata", "assistmorebussdata"
                    , "businessbasedataext", "showbizmemberext", "biznumberext"});
        }

    }

    /**
     * Toolbar actions; addentry and deleteentry are also handled in click, for the buttons with
     * the same keys.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "addentry": // 新增分录
                if (checkSelect(true)) {
                    initBusinessbasedata("businessbasedata");
                    addLine();
                }
                break;
            case "deleteentry": // 删除分录
                delLine();
                break;
            case "reigst": // 注册基础资料
                openReigstBaseDataListPage();
                break;
            case "refreshbasedata": // 刷新基础资料编码/名称
                // The prompt states how many rows will be rewritten; with no rows only a tip is
                // shown.
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                if (entryRowCount > 0) {
                    this.getView().showConfirm(ResManager.loadResFormat("本次操作会更新%1$s条分录的基础资料编码和名称，是否继续？", "DimMemberMappingPlugin_75", "epm-eb-formplugin", entryRowCount),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshBaseData_actionId", this));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("无需要更新的数据。", "DimMemberMappingPlugin_78", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "async_save":
                // Only the required header fields are checked here; the row checks run inside
                // taskSave.
                if (passMustSelectCheckBoolean()) {
                    asyncSave();
                }
                break;
            case "async_close":
                // In async mode closing also runs as a job, whose taskExit asks before discarding
                // changes.
                if (CacheUtils.getBoolean(getPageCache(), "async")) {
                    asyncExit();
                } else {
                    this.getView().close();
                }
                break;
            case "async_refreshop":
                asyncRefreshop();
                break;
            default:
                break;
        }

    }

    /**
     * @return boolean
     * @description 校验必录项
     */
    public boolean passMustSelectCheckBoolean() {
        // Checks in order number, name, business model, main type and dimension, stopping at the
        // first empty one with an error; the name is tested only when the model returns an
        // OrmLocaleValue.
        IDataModel model = getModel();

        String str = ObjUtils.getString(model.getValue("number"));
        if (StringUtils.isEmpty(str)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码不允许为空。", "DimMemberMappingPlugin_90", "epm-eb-formplugin", new Object[0]));
            return false;
        }


        Object o = model.getValue("name");
        if (o instanceof OrmLocaleValue) {
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) o;
            String nameString = ObjUtils.getString(ormLocaleValue.getLocaleValue());
            if (StringUtils.isEmpty(nameString)) {
                this.getView().showErrorNotification(ResManager.loadKDString("名称不允许为空。", "DimMemberMappingPlugin_91", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }

        Object bussmodel = model.getValue("bussmodel");
        if (bussmodel == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择业务模型。", "DimMemberMappingPlugin_92", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        str = ObjUtils.getString(model.getValue("businessbasedata"));
        if (StringUtils.isEmpty(str)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_93", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        str = ObjUtils.getString(model.getValue("dimnumber"));
        if (StringUtils.isEmpty(str)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择维度。", "DimMemberMappingPlugin_94", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * @description: 给选中的的行的biznumber或biznumberext列添加通配符 %
     */
    public void addWildcard() {
        // Works on the focused cell, not the selected rows: biznumber gets % appended, its range
        // cleared, since validate requires no range for wildcard rows, and the row marked as
        // wildcard; biznumberext gets % appended and the row marked. Example: A01 becomes A01%; an
        // empty value or one already ending in % is refused with a tip.
        EntryGrid entryGrid = this.getControl("entryentity");
        String col = entryGrid.getEntryState().getFocusField();
        if (StringUtils.isEmpty(col)) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择单元格", "DimMemberMappingPlugin_47", "epm-eb-formplugin", new Object[0]));
            return;
        }
        int row = entryGrid.getEntryState().getFocusRow();
        DynamicObject entryDyn = this.getModel().getEntryRowEntity("entryentity", row);
        if (entryDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单元格为空。", "DimMemberMappingPlugin_49", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if ("biznumber".equalsIgnoreCase(col)) { // 选中的列为业务基础资料编码,编号字段为biznumber值
            String operVal = entryDyn.getString("biznumber");
            if (StringUtils.isEmpty(operVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选业务基础资料编码为空。", "DimMemberMappingPlugin_50", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (operVal.endsWith("%")) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格已有通配符。", "DimMemberMappingPlugin_52", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                // 当前的值数值追加%
                this.getModel().setValue("biznumber", (operVal + "%"), row);
                // 追加通配符后清空范围选项
                this.getModel().setValue("range", null, row);
                setRangeEnable();
                //通配符状态更新为有通配符
                this.getModel().setValue("wildcardstatus", WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
                this.getView().updateView("entryentity");
            }
        } else if ("biznumberext".equalsIgnoreCase(col)) { // 选中的列为辅助业务基础资料编码
            String operVal = entryDyn.getString("biznumberext");
            if (StringUtils.isEmpty(operVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选辅助业务基础资料编码为空。", "DimMemberMappingPlugin_51", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (operVal.endsWith("%")) {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格已有通配符。", "DimMemberMappingPlugin_52", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                // 当前的值数值追加%
                this.getModel().setValue("biznumberext", (operVal + "%"), row);
                //通配符状态更新为有通配符
                this.getModel().setValue("wildcardstatus", WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
                this.getView().updateView("entryentity");
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料编码或辅助业务基础资料编码对应的单元格。", "DimMemberMappingPlugin_48", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * @description: 取消选中的行的biznumber或biznumberext列的通配符 %
     */
    public void cancelWildcard() {
        // Removes one trailing % from the focused biznumber or biznumberext cell, then recomputes
        // the row's status from both columns. Example: A01% with an assist value B% becomes A01
        // while the status stays HAVE_WILDCARD, because B% still ends in %.
        EntryGrid entryGrid = this.getControl("entryentity");
        String col = entryGrid.getEntryState().getFocusField();
        if (StringUtils.isEmpty(col)) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择单元格", "DimMemberMappingPlugin_47", "epm-eb-formplugin", new Object[0]));
            return;
        }
        int row = entryGrid.getEntryState().getFocusRow();
        DynamicObject entryDyn = this.getModel().getEntryRowEntity("entryentity", row);
        if (entryDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单元格为空。", "DimMemberMappingPlugin_49", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String operVal;
        String operValExt;
        if ("biznumber".equalsIgnoreCase(col)) { // 选中的列为业务基础资料编码
            operVal = entryDyn.getString("biznumber");
            operValExt = entryDyn.getString("biznumberext");
            if (StringUtils.isEmpty(operVal)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选业务基础资料编码为空。", "DimMemberMappingPlugin_50", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (operVal.endsWith("%")) {
                // 去掉末尾的%
                operVal = operVal.substring(0, operVal.length() - 1);
                this.getModel().setValue("biznumber", operVal, row);
                this.setEntryEntityWildcardForm();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格未设置通配符，不允许取消。", "DimMemberMappingPlugin_53", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else if ("biznumberext".equalsIgnoreCase(col)) { // 选中的列为辅助基础资料编码
            operValExt = entryDyn.getString("biznumberext");
            operVal = entryDyn.getString("biznumber");
            if (StringUtils.isEmpty(operValExt)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选辅助业务基础资料编码为空。", "DimMemberMappingPlugin_51", "epm-eb-formplugin", new Object[0]));
                return;
            } else if (operValExt.endsWith("%")) {
                // 去掉末尾的%
                operValExt = operValExt.substring(0, operValExt.length() - 1);
                this.getModel().setValue("biznumberext", operValExt, row);
                this.setEntryEntityWildcardForm();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选单元格未设置通配符，不允许取消。", "DimMemberMappingPlugin_53", "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料编码或辅助业务基础资料编码对应的单元格。", "DimMemberMappingPlugin_48", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if (!operVal.endsWith("%") && !operValExt.endsWith("%")) {
            this.getModel().setValue("wildcardstatus", WildcardStatusEnum.NONE_WILDCARD.getIndex(), row);
        } else {
            this.getModel().setValue("wildcardstatus", WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
        }
        // After a main-number wildcard is removed the row needs a range again, so an empty one
        // defaults to ONLY.
        if ("biznumber".equalsIgnoreCase(col)) {
            // 范围为空时默认设为“仅”
            if (this.getModel().getValue("range", row) == null || StringUtils.isEmpty(String.valueOf(this.getModel().getValue("range", row)))) {
                this.getModel().setValue("range", String.valueOf(RangeMappingEnum.ONLY.getIndex()), row);
            }

            this.setRangeEnable();
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Handles clicks on the name cells and the entry buttons; the base-data and member branches
     * open popups whose results come back through closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // A delete with no selected row stops here, before any other branch runs.
        if ("deleteentry".equals(source.getKey()) && selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中要操作的行", "DimMemberMappingPlugin_66", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Base-data popup: the entity is chosen as in fillBizmember, and the callback id tells
        // closedCallBack which columns to fill; the assist-type cell opens the list of the header
        // type.
        if (source.getKey().equals("showbizmember") || source.getKey().equals("showbizmemberext") || source.getKey().equals("assistmorebussdata")) {
            try {
                // 设置业务成员F7
                String FormId = "";
                Object businessbasedata = this.getModel().getValue("businessbasedata");
                if (businessbasedata != null) {
                    FormId = (String) businessbasedata;
                }

                // 启用多业务基础资料时取对应的业务基础资料编码
                if (useMorebussData() && source.getKey().equals("showbizmember")) {
                    String bussdataNumber = getBussdataNumber();
                    FormId = bussdataNumber;
                }

                CloseCallBack closeCallBack = new CloseCallBack(this, "showbizmember");
                if (source.getKey().equals("showbizmemberext")) {
                    if (getAssistDataValue("usemoreassistdata")) {
                        FormId = getASssistDataNumber();
                    } else if (this.getModel().getValue("businessbasedataext") != null) {
                        FormId = this.getModel().getValue("businessbasedataext").toString();
                    }
                    closeCallBack = new CloseCallBack(this, "showbizmemberext");
                } else if ("assistmorebussdata".equals(source.getKey())) {
                    closeCallBack = new CloseCallBack(this, "assistmorebussdata");
                }
                // 设置单据窗口
                ListShowParameter showParameter = new ListShowParameter();

                // epm_userdefinedmembertree is shown through eb_userdefinedtreelist with the model
                // id as a custom parameter; every other entity opens the F7 list form from its
                // list configuration as a single-select lookup, and an entity without one ends
                // with a tip.
                if (!FormId.equals("epm_userdefinedmembertree")) {
                    // 单据标识
                    showParameter.setBillFormId(FormId);
                    FormConfig formConfig = FormMetadataCache.getListFormConfig(FormId);
                    if (formConfig == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表不存在。", "DimMemberMappingPlugin_5", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // 列表标识,F7弹出列表
                    String f7ListFormId = formConfig.getF7ListFormId();
                    showParameter.setFormId(f7ListFormId);
                    // F7查找模式
                    showParameter.setLookUp(true);
                    // 单选
                    showParameter.setMultiSelect(false);
                    // 不显示审核态
                    showParameter.setShowApproved(false);
                    showParameter.setShowTitle(false);
                } else {
                    showParameter.setCaption(ResManager.loadKDString("自定义维度", "DimMemberMappingPlugin_6", "epm-eb-formplugin", new Object[0]));
                    showParameter.setCustomParam("modelId", ((DynamicObject) getModel().getValue("model")).get("id"));
                    showParameter.setFormId("eb_userdefinedtreelist");
                }
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setStatus(OperationStatus.ADDNEW);
                // 窗口模式
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setHeight("570");
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                getView().showForm(showParameter);
            } catch (Exception e) {
                // Any failure while preparing the popup, including the KDBizException from
                // getBussdataNumber for a row without a type, surfaces as KDBizException with the
                // original message.
                throw new KDBizException(e.getMessage());
            }
        }
        // Member popup for the dimension in dimnumber: the actual side uses the business model's
        // view and allows only leaf members, the budget side passes no view; both preselect the
        // row's current member and do not switch views on selection.
        if (source.getKey().equals("showdimmember") || source.getKey().equals("bushowdimmember")) {
            // Requires a chosen dimension; the toString call fails on null.
            String FormId = this.getModel().getValue("dimnumber").toString();
            CloseCallBack closeCallBack = new CloseCallBack(this, source.getKey());
            Long viewId = null;
            if (source.getKey().equals("showdimmember")) {
                viewId = BusinessModelServiceHelper.getInstance().getViewId(getBussModelId(), FormId, getModelId());
            }
            Long modelId = getModelId();
            Long busModelId = getBussModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, FormId), ListSelectedRow.class.getName());
            // With a business model the popup is limited to that business model and its dataset
            // ids.
            if (IDUtils.isNotNull(busModelId)) {
                f7Param.setBusModelId(busModelId);
                f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
            }
            if (IDUtils.isNotNull(viewId)) {
                f7Param.setViewId(viewId);
            }
            Set<Long> selectIds = new HashSet<>(16);
            if (source.getKey().equals("showdimmember")) {
                Object fdimember = this.getModel().getValue("dimmember", selectRows[0]);
                selectIds.add((Long) fdimember);
                f7Param.setOnlySelLeaf(true);
            } else {
                Object bufdimember = this.getModel().getValue("budimmember", selectRows[0]);
                selectIds.add((Long) bufdimember);
            }
            // For the change-type dimension the EBChanges member and every member returned by its
            // getAllMembers are excluded by number.
            String changeTypeNumber = SysDimensionEnum.ChangeType.getNumber();
            if (changeTypeNumber.equals(FormId)) {
                List<QFilter> qFilters = new ArrayList<>(16);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                Member ebChangesMember = modelCacheHelper.getMember(changeTypeNumber, viewId, "EBChanges");
                if (ebChangesMember != null) {
                    List<String> allMembers = ebChangesMember.getAllMembers().stream()
                            .map(BaseCache::getNumber).collect(Collectors.toList());
                    qFilters.add(new QFilter("number", "not in", allMembers));
                    f7Param.addCustomFilter(qFilters);
                }
            }
            f7Param.setSwitchViewBySelMem(false);
            f7Param.setSelectIds(selectIds);
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }
        if (source.getKey().equals("addentry") && checkSelect(true)) {
            initBusinessbasedata("businessbasedata");
            addLine();
        }
        if (source.getKey().equals("deleteentry")) {
            delLine();
        }
        if (source.getKey().equals("wildcardentry")) {
            addWildcard();
        }
        if (source.getKey().equals("cancelwildcardentry")) {
            cancelWildcard();
        }
        // The row index is stored for checkAssistNumber, which runs when the popup closes; row 0
        // is used when nothing is selected.
        if (source.getKey().equals("showbizmemberext") || source.getKey().equals("showbizmember")) {
            int index = 0;
            if (selectRows.length != 0) {
                index = selectRows[0];
            }
            getPageCache().put("index", String.valueOf(index));
        }
    }

    /**
     * 0 stands for no selected model.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = getSelModel();
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

	/**
	 * For the save operation: refuses too many rows, runs validate and the number rule, then fills
	 * derived fields and clears caches before the platform saves.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("save".equals(operate.getOperateKey())){
			// The tip shows the limit in units of ten thousand through integer division of
			// DimMappingImportUtils.MAX_SIZE.
			if(getModel().getEntryRowCount("entryentity") > DimMappingImportUtils.MAX_SIZE) {
				getView().showTipNotification(
						ResManager.loadResFormat(
								"维度成员映射保存失败，保存后的分录数超过%1万。",
								"DimMappingImportPlugin_72",
								"epm-eb-formplugin",
								DimMappingImportUtils.MAX_SIZE /10000)
				);
				args.setCancel(true);
				return;
			}
			if (!validate()) {
				args.setCancel(true);
			}
			// NumberCheckUtils returns a non-empty message when the number breaks its rule.
			String tips =  NumberCheckUtils.checkNumberRule(getModel().getValue("number").toString());
			if (StringUtils.isNotEmpty(tips)) {
				getView().showTipNotification(tips);
				args.setCancel(true);
				return;
			}

			// Preparation order: rewrite isexitnoleaf, fill the registered type names, clear the
			// type fields of the inactive mode, drop the edit-mode mapping cache, then blank
			// assist types of rows without an assist member.
			setExitNoLeafValue();
			setbusinessbaseDataNameValue("businessbasedata","businessbasedataname");
			setbusinessbaseDataNameValue("businessbasedataext","businessbasedatanameext");
			setMorebusnessData();
			clearMappingChache();
			clearNoneValue();

			// Tells the opening page that data changed, before the save itself runs.
			getView().returnDataToParent("updata");
			setEntryEntityWildcardForm();
		}
	}

	/**
	 * 清除没有辅助成员的行的辅助基础资料类别
	 */
	private void clearNoneValue() {

		// Rows with no assist member name lose their per-row assist type, so no type is stored
		// without a member.
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");

		int rowCount = getModel().getEntryRowCount( "entryentity");

		for (int i = 0; i < rowCount; i++) {
			String showbizmemberext = (String)entryentity.getModel().getValue("showbizmemberext", i); //辅助基础资料
			if(StringUtils.isEmpty(showbizmemberext)){
				entryentity.getModel().setValue("assistmorebussdata", null, i);
			}
		}

		getView().updateView("entryentity");
		setRangeEnable();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("save".equals(operate.getOperateKey())){//执行保存操作
			// After a successful save the number can no longer be edited.
			if (args.getOperationResult().isSuccess()){
				this.getView().setEnable(Boolean.FALSE, "number");
				setEntryEntityWildcardForm();
				setRangeEnable();

				//清除参数调整缓存 --不是业务模型不用调用
				if(CommonUtils.hasBusinessModel(getModelId())
						&& ControlParamsSettingUtil.isAdjustByMapping(getModelId(), getBussModelId())) {
					// The non-leaf mapping cache is cleared only for models with business models
					// whose control parameters are adjusted by mapping.
					CacheServiceHelper.clearCacheNotLeafMemberMapping(getModelId(), getBussModelId());
				}
			}

		} else if ("refreshop".equals(operate.getOperateKey())){ //同步成员信息
			// The refreshop operation rewrites numbers and names from the base data and then saves
			// the bill again as eb_dimmembermapping.
			sysncBaseDataInfo();

			OperationServiceHelper.executeOperate("save",
					"eb_dimmembermapping",
					new DynamicObject[]{this.getModel().getDataEntity(true)},
					OperateOption.create()
			);
		}
	}

	/**
	 * Clears the type fields of the inactive mode before saving: with multi-type off the rows'
	 * morebussdata, with it on the header businessbasedata; init mode keeps these writes from
	 * reaching the change handlers.
	 */
	private void setMorebusnessData() {

		getModel().beginInit();
		Object value = getModel().getValue("usemorebussdata");
		if (value != null) {
			int entryentity = getModel().getEntryRowCount("entryentity");

			if(!(boolean)value) {
				if (entryentity > 0) {
					getModel().setValue("morebussdata",null,0,entryentity);
				}
			}else {
				getModel().setValue("businessbasedata",null);
			}
		}
		getModel().endInit();
	}

	/**
	 * 是否启用多基础资料
	 */
	private boolean useMorebussData() {
		// A null flag counts as off.
		Object value = getModel().getValue("usemorebussdata");
		if (value != null && (boolean)value) {
			return true;
		}
		return false;
	}

	/**
	 * 取多基础资料分录中的资料
	 */
	public String getBussdataNumber() {
		// Returns the row type of the first selected row, or of row 0; an empty type aborts the
		// calling action with a KDBizException carrying a tip.
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();

		int rowIndex = 0;
		if (selectRows.length != 0) {
			rowIndex = selectRows[0];
		}
		Object value = this.getModel().getValue("morebussdata", rowIndex);
		if (value == null) {
			throw new KDBizException(ResManager.loadKDString("请选择基础资料类别。", "DimMemberMappingPlugin_37", "epm-eb-formplugin"));
		}
		return value + "";
	}

	/**
	 * 取辅助基础资料类别编码
	 */
	public String getASssistDataNumber() {
		// Same as getBussdataNumber for the per-row assist type; an empty string also counts as
		// missing.
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();

		int rowIndex = 0;
		if (selectRows.length != 0) {
			rowIndex = selectRows[0];
		}
		String value = (String)this.getModel().getValue("assistmorebussdata", rowIndex);
		if (StringUtils.isEmpty(value)) {
			throw new KDBizException(ResManager.loadKDString("请选择辅助基础资料类别。", "DimMemberMappingPlugin_58", "epm-eb-formplugin"));
		}
		return value + "";
	}

	private void clearMappingChache() {
		// The mapping cache is cleared by primary key, only in EDIT status and only when the key
		// is non-empty.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		//编辑缓存
		if (formShowParameter.getStatus().getValue() == OperationStatus.EDIT.getValue()) {
			Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
			if (pkId != null && !pkId.toString().isEmpty()) {
				BgMemMappingServiceHelper.clearCacheByMapping(Long.parseLong(pkId.toString()));
			}
		}
	}

	/**
	 * 绑定代出非叶子成员
	 */
	private void setExitNoLeafValue() {
		// Writes isexitnoleaf back with its current value in init mode and refreshes the field; a
		// null value would fail when unboxed.
		getModel().beginInit();
		Boolean value = (Boolean)getModel().getValue("isexitnoleaf");
		if (!value) {
			getModel().setValue("isexitnoleaf", false);
		}
		else {
			getModel().setValue("isexitnoleaf", true);
		}
		getView().updateView("isexitnoleaf");
		getModel().endInit();
	}

	/**
	 * Copies the registered basename of the type in key into setValue, reading at most one
	 * registration; with no type the target is cleared.
	 */
	private void setbusinessbaseDataNameValue(final String key, final String setValue) {
		Object s = getModel().getValue(key);
		if (s != null && !s.toString().isEmpty()) {
			try (DataSet rows = QueryServiceHelper.queryDataSet("basedatafield", "eb_registmappingbill", "basename", new QFilter[] { new QFilter("basedatafield", "=", getModel().getValue(key)) }, "", 1)) {
				if (rows != null) {
					Iterator<Row> memberIt = rows.iterator();
					while (memberIt.hasNext()) {
						Row memberRow = memberIt.next();
						String basename = memberRow.getString("basename");
						this.getModel().setValue(setValue, basename);
					}
				}
			}
		}
		else {
			this.getModel().setValue(setValue, null);
		}
	}

	/**
	 * The field read must hold a Boolean, as a null value would make the unboxing cast throw.
	 */
	private boolean getAssistDataValue(final String key) {
		return (boolean)getModel().getValue(key);
	}

	/**
	 * get current select model
	 */
	protected DynamicObject getSelModel() {
		return (DynamicObject) getModel().getValue("model");
	}

	/**
	 * check model
	 */
	protected boolean checkModel(boolean showTip) {
		// showTip decides only whether the failure is also reported; the result is the same.
		boolean re = true;
		DynamicObject model = getSelModel();
		if (model == null) {
			re = false;
			if (showTip) {
				getView().showTipNotification(ResManager.loadKDString("请选择体系", "DimMemberMappingPlugin_7", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	/**
	 * get dimension
	 */
	protected String getSelDimension() {
		return (String) getModel().getValue("dimnumber");
	}

	/**
	 * check dimension select
	 */
	protected boolean checkDimension(boolean showTip) {
		boolean re = true;
		String dimension = getSelDimension();
		if (StringUtils.isEmpty(dimension)) {
			re = false;
			if (showTip) {
				getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimMemberMappingPlugin_8", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	/**
	 * get biz base data
	 */
	protected String getSelBizBaseData() {
		return (String) getModel().getValue("businessbasedata");
	}

	/**
	 * check biz base data
	 */
	protected boolean checkBizBaseData(boolean showTip) {
		// An empty main type passes in multi-type mode, where the type lives on each row.
		boolean re = true;
		String bizBaseData = getSelBizBaseData();
		if (StringUtils.isEmpty(bizBaseData)) {  //没有传入基础资料
			if (useMorebussData()) {
				return true;
			}
			re = false;
			if (showTip) {
				getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_9", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	/**
	 * 校验辅助基础资料
	 */
	protected boolean checkBizBaseDataExt(boolean showTip) {
		// Silent calls (showTip false) pass whenever the assist side is on, so initBizMember and
		// initDimMember never fail on it; with multi-assist on the header assist type is not
		// needed.
		boolean re = true;
		boolean value = getAssistDataValue("useassistdata");
		if (value) {
			if (!showTip) {
				return true;
			}
			if (getAssistDataValue("usemoreassistdata")) {
				return true;
			}
			Object businessDataExt = getModel().getValue("businessbasedataext");
			if (businessDataExt == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择辅助业务基础资料。", "DimMemberMappingPlugin_38", "epm-eb-formplugin"));
				re = false;
			}
		}
		return re;
	}

	/**
	 * check input
	 */
	protected boolean checkSelect(boolean showTip) {
		// The checks short-circuit in order model, dimension, main type, assist type, so at most
		// one tip is shown.
		return checkModel(showTip) && checkDimension(showTip) && checkBizBaseData(showTip) && checkBizBaseDataExt(showTip);
	}

	/**
	 * load the model's dimensions into the dimension combo
	 */
	protected void initDimension(DynamicObject model) {
		// Fills the dimnumber combo with the model's dimensions in dseq order, leaving out the
		// excluded dimensions, ChangeType for EB models, and, for models with business models,
		// every dimension not configured for the chosen business model; the number-to-name map
		// goes to dim_cache.
		if (model == null) {
			return;
		}
		boolean bgmdOrbgModel = CommonUtils.hasBusinessModel(getModelId());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		boolean ebModel = false;
		if(modelCacheHelper != null){
			ebModel = modelCacheHelper.getModelobj().isModelByEB();
		}
		List<String> businessModel = null;
		DataSet ds = null;
		QFilter filter = new QFilter("model", "=", model.getPkValue());
		if (bgmdOrbgModel) {
			// With business models but none chosen yet, the combo keeps its previous items.
			if(getBussModelId() == 0) return;
			businessModel = getBusinessModel(String.valueOf(getModelId()),getBussModelId());
		}

		ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id, name, number", filter.toArray(), "dseq");
		try {
			if (ds != null) {
				Row row = null;
				Map<String, String> dimensionMap = new HashMap(16);
				List<ComboItem> items = new ArrayList<>(16);
				ComboItem item = null;
				while (ds.hasNext()) {
					row = ds.next();
					if (exclude.contains(row.getString("number"))) {
						continue;
					}
					// businessModel holds dimension ids as strings, compared with the row id read
					// as a string; an empty list lets no dimension through.
					if (businessModel == null || !bgmdOrbgModel || businessModel.contains(row.getString("id"))) {
						if (ebModel && SysDimensionEnum.ChangeType.getNumber().equals(row.getString("number"))) {
							continue;
						}
						item = new ComboItem(new LocaleString(row.getString("name")), row.getString("number"));
						items.add(item);
						dimensionMap.put(row.getString("number"), row.getString("name"));
					}

				}
				ComboEdit control = (ComboEdit) getControl("dimnumber");
				control.setComboItems(items);
				this.getPageCache().put("dim_cache", SerializationUtils.serializeToBase64(dimensionMap));
			}

		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}

	/**
	 * 取业务维度
	 * @param modelid  bgmd 模型id
	 * @param bussnessmodelId  业务模型id
	 */
	private List<String> getBusinessModel(String modelid, Long bussnessmodelId) {

		// Only models whose reporttype is the BGMD or BG index read configured control dimensions;
		// all others return an empty list.
		DynamicObject model = ModelUtils.getModel(Long.parseLong(modelid));
		List<String> dimId = new ArrayList<>(16);
		if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype")) || ApplicationTypeEnum.BG.getIndex().equals(model.get("reporttype"))) {
			DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{new QFilter("model", "=",model.getLong("id")).and("businessmodel","=",bussnessmodelId)});

			for (DynamicObject dynamicObject : query) {
				dimId.add(dynamicObject.getString("entryentity.dimensionid"));
			}
		}
		return dimId;
	}

	/**
	 * 取映射对象
	 */
	protected DynamicObject getDimMapping(PropertyChangedArgs e) {
		// Returns the entity of the first change, or null when the event carries no change.
		if (e == null || e.getChangeSet() == null || e.getChangeSet().length == 0) {
			return null;
		}
		return e.getChangeSet()[0].getDataEntity();
	}

	/**
	 * update dimension name and clear the member mapping lines
	 */
	protected void initDimMember(DynamicObject dimMapping) {

		// The dimension name is updated before the rows are considered.
		updateDimName(dimMapping);

		if (checkSelect(false)) {
			int count = getModel().getEntryRowCount("entryentity");
			// A single row with neither a dimension member nor a base-data id counts as no rows,
			// so it is cleared without a prompt.
			if (count == 1) {
				DynamicObject entry = getModel().getEntryRowEntity("entryentity", 0);
				if (entry != null && entry.get("dimmember") == null && entry.get("bizmember") == null) {
					count = 0;
				}
			}
			if (count > 0) {
				getView().showConfirm(ResManager.loadKDString("重新选择维度会清除当前的所有维度成员映射记录，是否继续?", "DimMemberMappingPlugin_10", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("dim_clear_line", this));
			} else {
				clearLine();
			}
		} else {
			// When the silent checks fail the rows are cleared without asking.
			clearLine();
		}
	}

	/**
	 * 根据维度编码更新维度名称
	 */
	protected void updateDimName(DynamicObject dimMapping) {
		if(dimMapping == null) return;
		String dimNumber = dimMapping.getString("dimnumber");
		if (StringUtils.isNotEmpty(dimNumber)) {
			String dimCacahe = getPageCache().get("dim_cache");
			if (dimCacahe != null) {
				Map<String, String> dimensionMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(dimCacahe);
				if (dimensionMap != null && dimensionMap.containsKey(dimNumber)) {
					getModel().setValue("dimname", dimensionMap.get(dimNumber));
				}
			}
		}
	}

	/**
	 * Decides what a change to the main type, assist type or a mode switch does to the rows: with
	 * rows present it raises the prompt for that key, with none it applies the change and clears
	 * straight away.
	 */
	protected void initBizMember(String key) {
		// The three mode switches bypass this shortcut, so turning them on or off always goes
		// through the prompt logic; for the type fields failing silent checks clear the rows at
		// once.
		if (!checkSelect(false) && !key.equals("useassistdata") && !key.equals("usemorebussdata") && !key.equals("usemoreassistdata")) {
			clearLine();
		} else {
			int count = getModel().getEntryRowCount("entryentity");
			if (count == 1) {
				// 如果只有一行
				DynamicObject entry = getModel().getEntryRowEntity("entryentity", 0);
				if (entry != null) {
					if (entry.get("dimmember") == null && entry.get("bizmember") == null) {
						count = 0;
					}
				}
			}
			if (count > 0) {
				if (key.equals("businessbasedataext")) {
					if (getModel().getValue("businessbasedataext") != null) {
						this.getView().showConfirm(
								ResManager.loadKDString("重新选择辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_39", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("businessbasedataext", this));
					}
				} else if (key.equals("useassistdata")) {
					// Turning the assist side off prompts only when an assist type or multi-assist
					// is set; otherwise nothing happens and the rows stay.
					if ((Boolean)getModel().getValue("useassistdata")) {
						this.getView().showConfirm(
								ResManager.loadKDString("打开辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_40", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("biz_clearext_line", this));
					} else if (getModel().getValue("businessbasedataext") != null || getAssistDataValue("usemoreassistdata")) {
						this.getView().showConfirm(
								ResManager.loadKDString("关闭辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_41", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("biz_clearext_line", this));
					}
				} else if (key.equals("usemorebussdata")) {
					if ((Boolean) getModel().getValue("usemorebussdata")) {
						this.getView().showConfirm(
								ResManager.loadKDString("打开多类别基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_42", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("usemorebussdata", this));
					} else if (getModel().getValue("usemorebussdata") != null) {
						this.getView().showConfirm(
								ResManager.loadKDString("关闭多类别基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_43", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("usemorebussdata", this));
					}
				}else if (key.equals("usemoreassistdata")) {
					if ((Boolean) getModel().getValue("usemoreassistdata")) {
						this.getView().showConfirm(
								ResManager.loadKDString("打开多类别辅助基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_54", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("usemoreassistdata", this));
					} else if (getModel().getValue("usemoreassistdata") != null) {
						this.getView().showConfirm(
								ResManager.loadKDString("关闭多类别辅助基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_55", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("usemoreassistdata", this));
					}
				} else {
					// Any other key, which here is businessbasedata, uses the biz_clear_line
					// prompt.
					this.getView()
							.showConfirm(
									ResManager.loadKDString("重新选择业务基础资料会清除当前的所有维度成员映射记录，是否继续?", "DimMemberMappingPlugin_11", "epm-eb-formplugin",
											new Object[0]),
									MessageBoxOptions.OKCancel, new ConfirmCallBackListener("biz_clear_line", this));
				}
			} else {
				// With no rows to lose, the assist switches apply their layout and clear the
				// assist type, and the multi-type switch empties the header type, before the
				// clear.
				if (key.equals("useassistdata") || "usemoreassistdata".equals(key))
			    {
			      showdata(); 
			      clearValue();
			    }
				
				if(key.equals("usemorebussdata")) {
					getModel().setValue("businessbasedata", "");
				}
				clearLine();
			}
		}
	}

	protected void clearLine() {
		getModel().deleteEntryData("entryentity");
	}

	/**
	 * Adds a row even when the tip about the missing type is shown; the tip appears only for the
	 * first row in single-type mode.
	 */
	protected void addLine() {
		int count = getModel().getEntryRowCount("entryentity");
		if (count == 0 && !useMorebussData()) {
			String bizType = (String) getModel().getValue("businessbasedata");
			if (!StringUtils.isNotEmpty(bizType)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_9", "epm-eb-formplugin", new Object[0]));
			}
		}

		getModel().createNewEntryRow("entryentity");
		setRangeEnable();

	}

	/**
	 * Deletes every selected row at once; with no selection a tip is shown.
	 */
	protected void delLine() {
		int[] rowIndex = ((EntryGrid) this.getControl("entryentity")).getSelectRows();
		if (rowIndex.length <= 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要删除的行。", "DimMemberMappingPlugin_60", "epm-eb-formplugin", new Object[0]));
			return;
		}

		getModel().deleteEntryRows("entryentity", rowIndex);
	}

	/**
	 * Checks the header number and name, then each row in order, stopping at the first hard error;
	 * the range and wildcard-overlap checks only record failure and let the loop continue. Also
	 * writes each row's wildcardstatus from its numbers.
	 */
	protected boolean validate() {
		boolean result = true;
		IDataModel model = getModel();
		Object value = model.getValue("number");
		Object name = model.getValue("name");
		if (Objects.nonNull(value)) {
			// The pattern needs every character to be in the common CJK range, so a number made
			// only of Chinese characters fails while a mixed one passes.
			if (value.toString().matches("[\u4e00-\u9fa5]+")) {
				result = false;
				this.getView().showTipNotification(
						ResManager.loadKDString("编码不允许使用中文字符。", "DimMemberMappingPlugin_12", "epm-eb-formplugin", new Object[0]));
			} else {
				// Number and name are checked only when a number is present.
				if (StringUtils.isEmpty(value.toString().trim()) || name == null || StringUtils.isEmpty(name.toString())) {
					result = false;
					this.getView().showTipNotification(
							ResManager.loadKDString("编码或名称不允许为空。", "DimMemberMappingPlugin_44", "epm-eb-formplugin", new Object[0]));
				}
			}
		}
		if (result) {
			// 校验业务基础资料（创建组织+范围+辅助资料）是否重复
			String bizMember = null;
			String dimMember = null;
			String bizMemberExt = null;
			String bizMemberRangeKey = null;
			String bizMemberRangeExtKey = null;
			DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
			// Keys: main number plus range, or bizmember id, organization number and range when
			// createorg applies; the ext map adds the assist number. Each map stores the 0-based
			// row of the first occurrence.
			Map<String, Integer> bizMemberRangeMap = new HashMap<>(entrys.size());
			Map<String, Integer> bizMemberRangeExtMap = new HashMap<>(entrys.size());
			Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys = Maps.newLinkedHashMap();
			Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> extWildcardKeys = Maps.newLinkedHashMap();
			// createorg is a header flag, but its rules apply only to rows whose type is in
			// CREATEORG_BASEDATAS.
			Boolean isCreateOrg = (Boolean)model.getValue("createorg");
			for (int i = 0, in = entrys.size(); i < in; i++) {
				DynamicObject entry = entrys.get(i);
				dimMember = entry.getString("showdimmember");
				bizMember = entry.getString("showbizmember");
				// 业务字段为空时不能保存
				String baseDataType = getAssistDataValue("usemorebussdata") ? entry.getString("morebussdata") : (String) getModel().getValue("businessbasedata");
				bizMemberExt = entry.getString("showbizmemberext");
				// A row without a main name ends validation at once with its 1-based row number.
				if (bizMember == null || StringUtils.isEmpty(bizMember)) {
					result = false;
					this.getView().showTipNotification(ResManager.loadResFormat("第%1行的业务基础资料不能为空。",
							"DimMemberMappingPlugin_16", "epm-eb-formplugin", i + 1));
					return result;
				}
				boolean hasWildcards = false;
				if (StringUtils.isEmpty((entry.getString("biznumber")))) {
					result = false;
					this.getView().showTipNotification(ResManager.loadResFormat("请填写第%1行业务基础资料编码。","DimMemberMappingPlugin_64", "epm-eb-formplugin", i + 1));
					return result;
				}
				//判断是否有通配符
				if(entry.getString("biznumber").endsWith("%")) {
					hasWildcards = true;
				}
				
				// With createorg on, a row of an organization type needs a record id and an
				// organization number, and may not use a wildcard.
				if(isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
					if(entry.get("bizmember") == null || entry.getLong("bizmember") == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("“创建组织”参数开启，业务基础资料ID不允许为空。","DimMemberMappingPlugin_74", "epm-eb-formplugin", new Object[0]));
						result = false;
						return result;
					}
					// The organization number is required when the row has no row type or its row
					// type is one with a creating organization.
					if ((StringUtils.isEmpty(entry.getString("morebussdata"))|| BgControlConstant.CREATEORG_BASEDATAS.contains(entry.getString("morebussdata"))) && StringUtils.isEmpty(entry.getString("createorgnumber"))) {
						this.getView().showTipNotification(ResManager.loadKDString("“创建组织”参数开启，创建组织编码不允许为空。","DimMemberMappingPlugin_73", "epm-eb-formplugin", new Object[0]));
						result = false;
						return result;
					}
					if(hasWildcards) {
						this.getView().showTipNotification(ResManager.loadResFormat("第%1$s行映射分录按照基础资料ID和创建组织精确匹配，不支持按照通配符模糊匹配，请关闭“创建组织”参数。","DimMemberMappingPlugin_76", "epm-eb-formplugin", i + 1));
						result = false;
						return result;
					}
				}

				// Wildcard rows get no key, so they never clash in the exact-duplicate checks;
				// overlap between wildcards is handled by checkWildCardContains.
				if(!hasWildcards) {
					if (isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
						bizMemberRangeExtKey = entry.getString("bizmember") + entry.getString("createorgnumber") + entry.getString("range") + entry.getString("biznumberext");
					} else {
						bizMemberRangeExtKey = entry.getString("biznumber") + entry.getString("range") + entry.getString("biznumberext");
					}
				}else { //包含通配符不校验辅助资料
					bizMemberRangeExtKey = null;
				}
				
				// Example: two rows with number A01, range 1 and assist B02 clash; the message
				// names the later row first, as row 2 and row 1.
				if (bizMemberRangeExtMap.containsKey(bizMemberRangeExtKey)) {
					int rowIndex = bizMemberRangeExtMap.get(bizMemberRangeExtKey);
					
					result = false;
					String msg = null;
					if (isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
						msg = ResManager.loadResFormat(
								"第%1$s行与第%2$s行的业务基础资料ID+范围+创建组织编码+辅助业务基础资料重复，同一业务基础资料ID+范围+创建组织编码+辅助业务基础资料不允许映射多个维度成员。",
								"DimMemberMappingPlugin_72", "epm-eb-formplugin", i + 1, rowIndex + 1);
					} else {
						msg = ResManager.loadResFormat("第%1$s行与第%2$s行的业务基础资料编码+范围+辅助业务基础资料重复，同一业务基础资料编码+范围+辅助业务基础资料不允许映射多个维度成员。", 
								"DimMemberMappingPlugin_71", "epm-eb-formplugin", i + 1, rowIndex + 1);
					}
					this.getView().showTipNotification(msg);
					return result;
				}
				// Only rows with an assist number enter the ext map.
				if(bizMemberRangeExtKey != null && !entry.getString("biznumberext").isEmpty()) {
					bizMemberRangeExtMap.put(bizMemberRangeExtKey, i);
				}
				// The main key is used only when the row has no assist number, so A01 with range 1
				// may appear twice if each row has a different assist number.
				if(!hasWildcards) {
					if (isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
						bizMemberRangeKey = entry.getString("bizmember") + entry.getString("createorgnumber") + entry.getString("range");
					} else {
						bizMemberRangeKey = entry.getString("biznumber") + entry.getString("range");
					}
				}else { //包含通配符不校验范围重复
					bizMemberRangeKey = null;
				}
				
				// The wildcard descriptor of this row comes from DimMappingImportUtils;
				// checkWildCardContains does nothing when it is null.
				DimMappingImportUtils.ItemMappingWildcard card = DimMappingImportUtils.ItemMappingWildcard.loadWildCard(entry, false, i);
				//辅助基础资料为空时判断key值是否存在
				if(entry.getString("biznumberext").isEmpty()) {
					if (bizMemberRangeMap.containsKey(bizMemberRangeKey)) {
						int rowIndex = bizMemberRangeMap.get(bizMemberRangeKey);
						result = false;
						String msg = null;
						if (isCreateOrg && BgControlConstant.CREATEORG_BASEDATAS.contains(baseDataType)) {
							msg = ResManager.loadResFormat(
	                              "第%1$s行与第%2$s行的业务基础资料ID+创建组织编码+范围重复，同一业务基础资料ID+创建组织编码+范围不允许映射多个维度成员。",
	                              "DimMemberMappingPlugin_69", "epm-eb-formplugin", i + 1, rowIndex + 1);
						} else {
							msg = ResManager.loadResFormat("第%1$s行与第%2$s行的业务基础资料编码+范围重复，同一业务基础资料编码+范围不允许映射多个维度成员。",
								"DimMemberMappingPlugin_70", "epm-eb-formplugin", i + 1, rowIndex + 1);
						}
						this.getView().showTipNotification(msg);
						return result;
					}
					if(bizMemberRangeKey != null) {
						bizMemberRangeMap.put(bizMemberRangeKey, i);
					}
				} else {//辅助资料包含通配符
					String bizNumberExtRow = entry.getString("biznumberext");
					// A wildcard in the assist number alone also makes the row a wildcard row,
					// which skips the range requirement below.
					if(bizNumberExtRow.endsWith("%")) {
						hasWildcards = true;
						 result = checkWildCardContains(true, result, extWildcardKeys, i, card, getBizNumberExtCn());
					}
				}
				// The status is written during validation, so it is current even when the save is
				// refused later.
				entry.set("wildcardstatus", hasWildcards? WildcardStatusEnum.HAVE_WILDCARD.getIndex():WildcardStatusEnum.NONE_WILDCARD.getIndex());
				 // 没有通配符判断范围值是否为空
                if (!hasWildcards && StringUtils.isEmpty(entry.getString("range"))) {
                  // The missing range is reported but the loop goes on and later rows are still
                  // checked.
                  result = false;
                  this.getView()
                      .showTipNotification(ResManager.loadResFormat("第%1行的范围不允许为空。", "DimMemberMappingPlugin_65",
                          "epm-eb-formplugin", i + 1));
                }
				// Every row's main descriptor is compared with those of earlier rows; result stays
				// false once any check failed.
				result = checkWildCardContains(false, result, wildcardKeys, i, card, getBizNumberCn());
			}
		}
		return result;
	}

    /**
     * 检查通配符是否与其他行存在包含关系，存在时提示并返回false
     */
    private boolean checkWildCardContains(boolean isExt, boolean result,
            Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys, int i,
            DimMappingImportUtils.ItemMappingWildcard card, String type) {
        // Compares card with the descriptors collected so far in wildcardKeys through
        // checkWildcard and reports the crossing row with both 1-based row numbers and the column
        // label; when nothing crosses the incoming result is returned, so an earlier failure is
        // kept.
        if (card == null) {
            return result;
        }
        DimMappingImportUtils.ItemMappingWildcard cross = card.checkWildcard(isExt, wildcardKeys);
        if (cross != null) {
            result = false;
            this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的%3有包含关系，不允许同时设置通配符。", "DimMemberMappingPlugin_61", "epm-eb-formplugin",
                    new Object[]{Integer.valueOf(i + 1), Integer.valueOf(cross.rowIndex + 1), type}));
        }
        return result;
    }

    private void openReigstBaseDataListPage() {
        ListShowParameter param = new ListShowParameter();
        // The registration list opens as a new main tab; its close callback id basedatafield makes
        // closedCallBack rebuild the type combo.
        XKMerge.setMainNewTabPage(this.getView(), param, getBizAppId());
        param.setBillFormId("eb_registmappingbill");
        param.setCloseCallBack(new CloseCallBack(this, "basedatafield"));
        this.getView().showForm(param);
    }

    /**
     * 初始化时存入一些特殊基础资料
     */
    private Map<Object,Object> addInitMap(){
        // Eight preset registrations keyed by entity number, each with a localized display name.
        Map<Object,Object> initMap = new HashMap<Object, Object>(16);
        initMap.put("bos_org", ResManager.loadKDString("业务单元", "DimMemberMappingPlugin_19", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_accountview", ResManager.loadKDString("会计科目", "DimMemberMappingPlugin_20", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_supplier", ResManager.loadKDString("供应商", "DimMemberMappingPlugin_21", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_customer", ResManager.loadKDString("客户", "DimMemberMappingPlugin_22", "epm-eb-formplugin", new Object[0]));
        initMap.put("pa_microenterprisedf", ResManager.loadKDString("小微定义", "DimMemberMappingPlugin_23", "epm-eb-formplugin", new Object[0]));
        initMap.put("er_expenseitemedit", ResManager.loadKDString("费用项目", "DimMemberMappingPlugin_24", "epm-eb-formplugin", new Object[0]));
        initMap.put("bos_org_biz", ResManager.loadKDString("组织业务职能", "DimMemberMappingPlugin_25", "epm-eb-formplugin", new Object[0]));
        initMap.put("bd_project", ResManager.loadKDString("项目", "DimMemberMappingPlugin_26", "epm-eb-formplugin", new Object[0]));
        return initMap;
    }

    /**
     * 首次添加初始化数据
     */
    private void firstAddPreset(){
        //不存在业务单元时，添加几个
        if (!QueryServiceHelper.exists("eb_registmappingbill", new QFilter[]{new QFilter("BASEDATAFIELD", "=", "bos_org")})){
            // Only the bos_org registration is tested; when it is missing all eight presets are
            // saved together.
            Map<Object,Object> objectObjectMap = addInitMap();
            int i = 0;
            DynamicObject[] dynamicObjects = new DynamicObject[objectObjectMap.size()];
            for (Map.Entry<Object,Object> entry : objectObjectMap.entrySet()){
                Object o = entry.getKey();
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
                dynamicObject.set("basedatafield",o);
                dynamicObject.set("basename",entry.getValue());
                dynamicObjects[i] = dynamicObject;
                i++;
            }

            // The save runs in a required transaction; on failure it is marked for rollback, a
            // failure log entry is written and the error is rethrown as KDBizException.
            try (TXHandle tx = TX.required()) {
                try {
                    SaveServiceHelper.save(dynamicObjects);
                    writeLog(new MultiLangEnumBridge("保存", "DimMemberMappingPlugin_27", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("保存成功", "DimMemberMappingPlugin_28", "epm-eb-formplugin"));
                } catch (Exception e) {
                    tx.markRollback();
                    writeLog(new MultiLangEnumBridge("保存", "DimMemberMappingPlugin_27", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("保存失败", "DimMemberMappingPlugin_29", "epm-eb-formplugin"));
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    /**
     * The entity name of the bound data model, used as the business object in operation logs.
     */
    @Override
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    public void writeLog(MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        OperationLogUtil.log(this.getBizAppId(), getBizEntityNumber(), null, null, opName, opDescription, null);
    }

    /**
     * 模型添加控件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Supplies the model field as a BasedataEdit whose fuzzy search shows number, name and the
        // report type column, and wires its F7 and fuzzy-search listeners to this plugin.
        super.onGetControl(e);
        String key = e.getKey();
        if (key.equals("model")) {
            BasedataEdit b = new BasedataEdit() {
                @Override
                protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {
                    FuzzySearch setting = new FuzzySearch();
                    String number = refBDType.getNumberProperty();
                    String name = refBDType.getNameProperty();
                    String reportType = "reporttype";
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
                        ParameterHelper.addItem(setting, number, ResManager.loadKDString("编码", "DimMemberMappingPlugin_30", "epm-eb-formplugin", new Object[0]), 100.0F);
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
                        ParameterHelper.addItem(setting, name, ResManager.loadKDString("名称", "DimMemberMappingPlugin_31", "epm-eb-formplugin", new Object[0]), 100.0F);
                    }
                    // The report type column is always added; handleData rewrites position 3 of
                    // each fuzzy-search result row with a label.
                    ParameterHelper.addItem(setting, reportType, ResManager.loadKDString("应用类型", "DimMemberMappingPlugin_32", "epm-eb-formplugin", new Object[0]), 100.0F);
                    return setting;
                }
            };
            b.setFieldKey(key);
            b.setKey(key);
            b.setDisplayProp("name");
            b.setView(this.getView());
            b.setModel(this.getModel());

            b.addBeforeF7SelectListener(this);
            b.addBasedataFuzzySearchListener(this);
            e.setControl(b);
        }
    }

    /**
     *判断是不是树形结构，是则把上级字段名加入filed
     */
    public boolean isLevelData(String form, List<String> filed) {
        // Detects a hierarchy by creating an empty object of the entity and looking for a parent
        // or parentid property with a non-empty alias; parent is preferred over parentid when
        // adding to filed. An empty form id counts as flat.
        if (StringUtils.isEmpty(form)) { return false; }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(form);
        IDataEntityProperty parent =
            dynamicObject.getDynamicObjectType().getProperties().get("parent");
        IDataEntityProperty parentid =
            dynamicObject.getDynamicObjectType().getProperties().get("parentid");
        if (parent != null && !parent.getAlias().isEmpty() || (parentid != null && !parentid.getAlias().isEmpty())) {
            if (parent != null) {
                filed.add("parent");
            } else if (parentid != null) {
                filed.add("parentid");
            }
            return true;
        }
        return false;
    }

    /**
     * For each fuzzy-search result row removes the element at position 3, the report type code,
     * and appends a label: one label for code 4, the other for any other code.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent){
        List<Object> queryData = searchEvent.getQueryData();
        if (queryData!=null&&queryData.size()>0) {
            for (int i = 0; i < queryData.size(); i++) {
                List<String> list = (ArrayList) queryData.get(i);
                String reporttype = list.get(3);
                list.remove(3);
                if ("4".equals(reporttype)) {
                    list.add(ResManager.loadKDString("费用预算", "DimMemberMappingPlugin_33", "epm-eb-formplugin", new Object[0]));
                } else {
                    list.add(ResManager.loadKDString("预算体系", "DimMemberMappingPlugin_34", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 按模型的应用类型设置业务模型字段和模型字段的可见性
     */
    private void setDTAndATVisible() {
        // BGMD models show bussmodel and hide model; all others hide bussmodel and leave model as
        // it is.
        DynamicObject model = ModelUtils.getModel(getModelId());
        String reportType = model.getString("reporttype");
        if (ApplicationTypeEnum.BGMD.getIndex().equals(reportType)) {
            this.getView().setVisible(true, "bussmodel");
            this.getView().setVisible(false, "model");
        } else {
            this.getView().setVisible(false, "bussmodel");
        }
    }

    /**
     * 同步基础资料编码、名称、组织信息
     *
     * @return 失败数据
     */
    private List<String> sysncBaseDataInfo() {
        // One row per side, main then assist: element 0 says whether the side is synced (the
        // assist side only with useassistdata), element 1 is 1 when the type comes from a header
        // field and 0 when it comes from each row, then the header type field, row type field, id
        // column, number column and name column.
        String[][] arrs ={
            {"1", getAssistDataValue("usemorebussdata") ? "0" : "1", "businessbasedata", "morebussdata", "bizmember", "biznumber", "showbizmember"},
            {getAssistDataValue("useassistdata") ? "1" : "0", getAssistDataValue("usemoreassistdata") ? "0" : "1", "businessbasedataext", "assistmorebussdata", "bizmemberext", "biznumberext",
                "showbizmemberext"}
        };
        // Collects the numbers of rows that could not be refreshed: no type, no id, or no record
        // found.
        List<String> failedNumbers = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int count = this.getModel().getEntryRowCount("entryentity");
        for (String[] arr: arrs) {
            // 判断是否需要根据基础资料ID获取编码、名称
            if ("1".equals(arr[0])) {
                Map<String, Map<Long, DynamicObject>> baseDatas = new HashMap<>(entryEntity.size());
                if ("1".equals(arr[1])) {
                    Object bizBaseData = getModel().getValue(arr[2]);
                    if (bizBaseData == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择基础资料类别。", "DimMemberMappingPlugin_37", "epm-eb-formplugin", new Object[0]));
                        // null tells taskRefreshBaseData that a tip was already shown and nothing
                        // else should be reported.
                        return null;
                    }
                    // 获取基础资料ID
                    Set<Long> baseDataIds = entryEntity.stream().map(k -> k.getLong(arr[4])).collect(Collectors.toSet());
                    // 加载数据库中的基础资料
                    DynamicObject[] baseDataMembers = BusinessDataServiceHelper.load(baseDataIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType((String) bizBaseData));
                    // Header mode: all row ids are loaded in one call from the header type's
                    // entity and indexed by id.
                    Map<Long, DynamicObject> baseDataMapping = Arrays.stream(baseDataMembers).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                    // 存入基础资料编码和资料
                    baseDatas.put((String) bizBaseData, baseDataMapping);
                } else {
                    // 根据各维度获取基础资料实体编码
                    entryEntity.stream().filter(k -> !StringUtils.isEmpty(k.getString(arr[3]))).distinct().forEach(k -> {
                        // 获取基础资料编码
                        String entityNumber = k.getString(arr[3]);
                        // 不存在编码的和名称的则不适用基础资料
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                        // Row mode: for each row with a type, entities without number or name
                        // properties are skipped, and the nonzero ids of rows of that type are
                        // loaded with id, number, name and, for organization types, createorg.
                        if (dataEntityType.getProperty("number") == null || (dataEntityType.getProperty("name") == null)) { return; }
                        // 根据维度获取MemID
                        Set<Long> memberIds = entryEntity.stream().filter(l -> entityNumber.equals(l.getString(arr[3])) && l.getLong(arr[4]) != 0).map(l -> l.getLong(arr[4]))
                            .collect(Collectors.toSet());

                        String fields = "id,number,name";
                        if (BgControlConstant.CREATEORG_BASEDATAS.contains(entityNumber)){
                            fields += ",createorg";
                        }

                        // 根据基础资料编码获取维度成员
                        DynamicObject[] baseDataLists = BusinessDataServiceHelper.load(entityNumber,fields, new QFilter[] {new QFilter("id", "in", memberIds.toArray())});
                        Map<Long, DynamicObject> ids = Arrays.stream(baseDataLists).collect(Collectors.toMap(n -> n.getLong("id"), v -> v));
                        baseDatas.put(entityNumber, ids);
                    });
                }

                // Applies the loaded records row by row; a record whose number is empty keeps the
                // old number but still gets its name.
                for (int i = 0; i < count; i++) {
                    Long bizId = (Long) getModel().getValue(arr[4], i);
                    String entityNumber = "1".equals(arr[1]) ? (String) getModel().getValue(arr[2]) : (String) this.getModel().getValue(arr[3], i);
                    // A row with no type or id 0 is reported by its current number when it has
                    // one.
                    if (StringUtils.isEmpty(entityNumber) || bizId == 0) {
                        if (getModel().getValue(arr[5], i) != null && !"".equals(getModel().getValue(arr[5], i))) {
                            failedNumbers.add((String) getModel().getValue(arr[5], i));
                        }
                        continue;
                    } else if (baseDatas.containsKey(entityNumber) && baseDatas.get(entityNumber) != null && baseDatas.get(entityNumber).containsKey(bizId)
                        && baseDatas.get(entityNumber).get(bizId) != null) {
                        DynamicObject baseDatadynamic = baseDatas.get(entityNumber).get(bizId);
                        String updateNumber = baseDatadynamic.getString("number");
                        // 编码不为空时更新成员编码，保留通配符
                        if (!StringUtils.isEmpty(updateNumber)) {
                            // A wildcard survives the refresh: a stored A01% whose record's number
                            // is now A02 becomes A02%.
                            if (((String) getModel().getValue(arr[5], i)).contains("%")) {
                                getModel().setValue(arr[5], updateNumber + "%", i);
                            } else {
                                getModel().setValue(arr[5], updateNumber, i);
                            }
                        }
                        getModel().setValue(arr[6], baseDatadynamic.getString("name"), i);

                        //更新业务组织信息
                        if ("biznumber".equals(arr[5]) && BgControlConstant.CREATEORG_BASEDATAS.contains(entityNumber) && baseDatadynamic != null){
                            // Organization columns are refreshed only on the main side and for
                            // organization types; an error here is logged and the loop continues.
                            try {
                                DynamicObject createorg = baseDatadynamic.getDynamicObject("createorg");
                                getModel().setValue("createorgname", createorg.getString("name"), i);
                                getModel().setValue("createorgnumber", createorg.getString("number"), i);
                            }catch (Exception e){
                                loggerv.error("update-member-error",e);
                            }

                        }


                    } else {
                        // A row whose record was not loaded is reported with its current number
                        // and left unchanged.
                        if (getModel().getValue(arr[5], i) != null) {
                            failedNumbers.add((String) getModel().getValue(arr[5], i));
                        }
                        continue;
                    }
                }
            }
        }
        return failedNumbers;
    }

    /**
     * 0 stands for no business model; initDimension treats 0 as not chosen.
     */
    private Long getBussModelId() {
        Object bussmodel = this.getModel().getValue("bussmodel");
        if (bussmodel != null) { return ((DynamicObject) bussmodel).getLong("id"); }
        return 0L;
    }

    public String getBizCtrlRangeKey() {
        return "bussmodel";
    }

    public boolean triggerPropChange() {
        return true;
    }

    /**
     * On each grid bind, colours the number cells and decides per row whether range is editable:
     * only in single-type mode, for rows without a main wildcard whose bizmember is a non-leaf
     * record of the header type; every other row has range locked.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        List<RowDataEntity> rowDataEntityList = entryGridBindDataEvent.getRows();
        if (CollectionUtils.isEmpty(rowDataEntityList)){
            return;
        }
        List<CellStyle> cellStyleList = new ArrayList<>(rowDataEntityList.size() * 2 );
        Map<Integer, Long> indexAndBizMemberIdLongMap = Maps.newHashMapWithExpectedSize(10);
        boolean useMoreBussDataBoolean = this.useMorebussData();
        for (RowDataEntity row : rowDataEntityList){
            DynamicObject dynamicObject = row.getDataEntity();
            fillInCellStyleList(cellStyleList, dynamicObject, row.getRowIndex());
            // In multi-type mode no ids are collected, so every range ends up locked.
            if (!useMoreBussDataBoolean){
                Long bizMemberIdLong = ObjUtils.getLong(dynamicObject.get("bizmember"));
                String bizMemberNumberString = dynamicObject.getString("biznumber");
                boolean wildcardBoolean = StringUtils.isNotEmpty(bizMemberNumberString) && bizMemberNumberString.endsWith("%");
                if (!wildcardBoolean && ObjUtils.notNullOrZero(bizMemberIdLong)){
                    indexAndBizMemberIdLongMap.put(row.getRowIndex(), bizMemberIdLong);
                }
            }
        }

        Set<Long> noLeafBizMemberIdLongSet = Collections.emptySet();
        if (!useMoreBussDataBoolean){
            String formIdString = ObjUtils.getString(this.getModel().getValue("businessbasedata"));
            formIdString = changeFormId(formIdString);
            List<String> filedStringList = new ArrayList<>(16);
            // islevel is recomputed here from the header type, since getNoLeafIds reads it.
            islevel = isLevelData(formIdString, filedStringList);
            if (!indexAndBizMemberIdLongMap.isEmpty()){
                noLeafBizMemberIdLongSet = getNoLeafIds(new HashSet<>(indexAndBizMemberIdLongMap.values()), formIdString, filedStringList);
            }
        }
        updateCellStyle(cellStyleList);
        // 仅非叶子成员可编辑范围
        if (!useMoreBussDataBoolean && !CollectionUtils.isEmpty(noLeafBizMemberIdLongSet)){
            // Example: row 0 with id 5, a parent record, and row 1 with id 6, a leaf: range
            // becomes editable in row 0 and stays locked in row 1.
            for (RowDataEntity row : rowDataEntityList){
                Long bizMemberIdLong = indexAndBizMemberIdLongMap.get(row.getRowIndex());
                if (ObjUtils.notNullOrZero(bizMemberIdLong) && noLeafBizMemberIdLongSet.contains(bizMemberIdLong)){
                    this.getView().setEnable(true, row.getRowIndex(), new String[]{"range"});
                }else {
                    this.getView().setEnable(false, row.getRowIndex(), new String[]{"range"});
                }
            }
        }else {
            for (RowDataEntity row : rowDataEntityList){
                this.getView().setEnable(false, row.getRowIndex(), new String[]{"range"});
            }
        }
    }

    /**
     * Adds one style per non-empty number cell: a trailing % gets the highlight colour and
     * anything else the plain #FFFFFF background, so a cell that lost its wildcard is repainted.
     * Returns the same list it was given.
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
     * An empty list is not sent to the grid.
     */
    public void updateCellStyle(List<CellStyle> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        entry.setCellStyle(list);
    }

    /**
     * Before the bill is loaded, counts the t_eb_membermapping rows carrying this bill's id; above
     * the BGC_HIDE_001 parameter the page switches to async mode and only the header is loaded
     * now. New bills and a missing id never go async.
     */
    @Override
    public void loadData(LoadDataEventArgs e) {
        Long pkLong = ObjUtils.getLong(e.getPkId());
        Integer countInteger = null;
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
        if (null != param && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()
                && ObjUtils.notNullOrZero(pkLong)) {
            String sql = "select count(fid) count from t_eb_membermapping where fid = "+ pkLong;
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("epm"), sql)) {
                if (ds != null && ds.hasNext()) {
                    Row count = ds.next();
                    countInteger = count.getInteger("count");
                }
            }
        }
        // Example: 5000 rows with a limit of 3000 sets async, after which beforeBindData and
        // afterBindData hand over to asyncOpen.
        if(countInteger != null && countInteger > ParamQueryServiceHelper.getInt(0L, ParamEnum.BGC_HIDE_001)){
            CacheUtils.setBoolean(getPageCache(), "async");
            this.getModel().putContextVariable("MODEL_INIT_LOADHEADONLY",true);
        }
    }

    /**
     * Full setup for binding: preset registrations, the type combos and field visibility; for an
     * existing bill also the dimension list, the business-model lock and the refresh of member
     * names from the model cache.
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

            // A business model that already has control records can no longer be changed.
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
            // Members are looked up in the business model's view for this dimension, falling back
            // to any view when not found there.
            if (CommonUtils.hasBusinessModel(modelId) && !View.NoViewDimNums.contains(dimnumber)) {
                Long businessModelId = getBussModelId();
                viewId = modelCache.getViewByBusModelAndDimNumber(businessModelId, dimnumber);
            }

            // 1-based rows whose actual or budget member number no longer resolves; both lists go
            // into one tip, budget rows first.
            List<Integer> notExistsRow1 = new ArrayList<>(16);
            List<Integer> notExistsRow2 = new ArrayList<>(16);
            StringBuilder errMsg = new StringBuilder();
            int row = 0;
            for (DynamicObject entry : entryEntity) {
                row++;
                // 实际数维度成员验证
                if (StringUtils.isNotEmpty(entry.getString("dimmemnumber"))) {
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
     * Second half of binding: locks, visibility of the assist, multi-type and organization fields,
     * and a grid refresh.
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
        // createorg stays hidden when the main type has no creating organization, unless
        // multi-type mode is on.
        if (businessBase != null && !BgControlConstant.CREATEORG_BASEDATAS.contains(businessBase) && !getAssistDataValue("usemorebussdata")) {
            this.getView().setVisible(false, "createorg");
        }
        Boolean createorg = (Boolean) this.getModel().getValue("createorg");
        if (!createorg) {
            this.getView().setVisible(false, "createorgname", "createorgnumber");
        }
        // forforeign is editable only while createorg is on.
        this.getView().setEnable(createorg, "forforeign");
        this.getView().updateView("entryentity");

    }

    /**
     * 关闭校验
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // In async mode the platform's change check on close is skipped; asyncExit and taskExit
        // ask instead.
        if (CacheUtils.getBoolean(getPageCache(),"async")) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * Starts a non-stoppable foreground job running ViewPluginAsyncDefaultTask with this page id,
     * this class and the action name asyncOpen, which matches the asyncTask case that runs
     * taskOpen; the job's result returns through DEFAULT_ASYNC_CLOSE_CALLBACK.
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

    /**
     * Same job shape as asyncOpen, with action asyncRefreshBaseData, which asyncTask maps to
     * taskRefreshBaseData.
     */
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

    /**
     * Same job shape as asyncOpen, with action asyncRefreshop, which asyncTask maps to
     * taskRefreshop.
     */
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

    /**
     * Same job shape as asyncOpen, with action asyncSave, which asyncTask maps to taskSave.
     */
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

    /**
     * Same job shape as asyncOpen, with action asyncExit, which asyncTask maps to taskExit.
     */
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

    /**
     * Maps the action names put into the job parameters to the task methods; unknown names do
     * nothing.
     */
    @Override
    public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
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

    /**
     * For an existing bill, loads the full bill from eb_dimmembermapping, rows included, and binds
     * it in place of the header-only data from loadData; then runs the same setup as a normal
     * bind.
     */
    public void taskOpen() {
        BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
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

    /**
     * Reports the refresh: nothing more when the sync returned null, success when no row failed,
     * otherwise a message listing the failed numbers joined by commas.
     */
    public void taskRefreshBaseData() {
        List<String> failedNumbers = sysncBaseDataInfo2();
        if (failedNumbers == null) {
            return;
        }
        if (failedNumbers.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("更新成功","DimMemberMappingPlugin_68", "epm-eb-formplugin"));
        } else {
            getView().showMessage(ResManager.loadKDString("以下基础资料成员更新失败，请检查基础数据。","DimMemberMappingPlugin_67", "epm-eb-formplugin"), StringUtils.join(failedNumbers, ","), MessageTypes.Default);
        }
    }

    /**
     * Refreshes numbers and names, then saves; failed rows are not reported here.
     */
    public void taskRefreshop() {
        //获取同步数据
        sysncBaseDataInfo2();
        OperationServiceHelper.executeOperate("save", "eb_dimmembermapping", new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
    }

    /**
     * Entry to sysncBaseDataInfo used by the job tasks.
     */
    public List<String> sysncBaseDataInfo2() {
        return sysncBaseDataInfo();
    }

    /**
     * Async counterpart of the save path in beforeDoOperation: the same checks and preparation in
     * the same order, each failing check ending the task, then an explicit save.
     */
    public void taskSave() {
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
        setExitNoLeafValue();
        setbusinessbaseDataNameValue("businessbasedata", "businessbasedataname");
        setbusinessbaseDataNameValue("businessbasedataext", "businessbasedatanameext");
        setMorebusnessData();
        clearMappingChache();
        clearNoneValue();
        this.getView().returnDataToParent("updata");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "eb_dimmembermapping", new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
        // Marking the data unchanged after success lets taskExit close without the discard prompt.
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimMemberMappingPlugin_89", "epm-eb-formplugin"));
            this.getView().setEnable(Boolean.FALSE, "number");
            setRangeEnable();
            // 更新缓存
            this.getModel().setDataChanged(false);
            getModel().updateCache();
            this.getView().updateView("entryentity");
        } else {
            // A failed save is rethrown through OperationResultUtil.
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }

    /**
     * Closes at once when nothing changed; otherwise shows the change description in a prompt with
     * custom captions for buttons 2 and 6, whose answer comes back as click_confirm.
     */
    public void taskExit() {
        if (this.getModel().getDataChanged()) {
            String changeDesc = this.getModel().getChangeDesc();
            Map<Integer, String> btnNames = Maps.newHashMapWithExpectedSize(2);
            btnNames.put(2, OperationTypeEnum.BACK_EDIT.getNameString());
            btnNames.put(6, OperationTypeEnum.EXIT.getNameString());
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "DimMemberMappingPlugin_85", "epm-eb-formplugin"), changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("click_confirm", this), btnNames);

        } else {
            this.getView().close();
        }
    }


}
