/*
 * Drives the edit form for an adjustment rule: a header holding the model, business model, data
 * type, budget periods and assignment settings, plus an entry grid "entryentity" whose rows carry
 * dimension ranges for entity, account, metric, internal company and up to 50 custom dimensions.
 * Each display column named "adj..." holds readable text, and its value column, reached by
 * dropping the three-letter "adj" prefix, holds the encoded "number!!scope!!name;" string written
 * when a range picker closes. Custom dimension info comes from AdjustHelper and is serialized into
 * the page cache, where dimension-number lookups and per-row cell styling read it back, so
 * buildCustomDims has to run before them. Whether the internal-company column is offered is
 * computed lazily and cached in isShowIC until the business model or bill type changes. Saving is
 * checked in beforeDoOperation and, for a rule already referenced by adjustment bills, is finished
 * inside a confirm dialog that saves directly.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.BizModelEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Acts as the before-F7 listener for the header basedata fields and is registered as the entry
 * grid's cell-click listener; clicks on the dimension display fields arrive through click()
 * instead.
 */
public class AdjustRuleEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener {

    private static final String TOOL_BAR_AP = "toolbarap";
    private static final String BIZ_MODEL = "bizmodel";
    private static final String DATASET = "dataset";
    private static final String ADJ_ENTITY = "adjentity";
    private static final String ADJ_ACCOUNT = "adjaccount";
    private static final String ADJ_METRIC = "adjmetric";
    private static final String ADJ_IC = "adjinternalcompany";
    private static final String ASSIGN_TYPE = "assigntype";
    private static final String USER_NAME = "username";
    /**
     * Page-cache key for the Base64-serialized DynamicInfoCollection of custom dimensions;
     * buildCustomDims writes it, and changeCustomDimStyle and getCurrentDimNumber read it back.
     */
    protected static final String CUSTOM_DIMS_INFO_CACHE = "customDimsInfoCache";
    /**
     * Three states: null means not yet computed, otherwise the cached result of isShowIC;
     * resetShowIC sets it back to null.
     */
    private Boolean isShowIC;

    @Override
    public boolean isShowIC() {
        // The early returns below still leave FALSE cached, so later calls answer false without
        // rechecking until resetShowIC runs.
        if (isShowIC == null) {
            isShowIC = Boolean.FALSE;
            Long modelId = this.getModelId();
            Long bizModelId = this.getBizModelId();
            // With no business model chosen, getBizModelId gives 0 and the column stays hidden.
            if (!IDUtils.isNotNull(bizModelId)) {
                return isShowIC;
            }
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensions = cacheHelper.getDimensionListByBusModel(bizModelId);
            // The business model must contain the InternalCompany dimension before any control
            // parameter is consulted.
            if (!dimensions.stream().anyMatch(dimension -> SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getDimNum()))){
                return isShowIC;
            }
            List<String> types = new ArrayList<>(2);
            String formtype = (String)this.getModel().getValue("billtype");
            // When billtype is neither "1" nor "2", for example still empty on a new rule, both
            // types are checked. Example: billtype null gives types ["1","2"]; if only type "2"
            // enables the parameter, the loop still ends with true.
            if(!"1".equals(formtype) && !"2".equals(formtype)){
                types.add("1");
                types.add("2");
            }else{
                types.add(formtype);
            }

            for (String formType : types) {
                // OR-accumulates, so one bill type whose parameter is on is enough to show the
                // column.
                isShowIC = isShowIC || ControlParamsSettingUtil.isAdjustInternalCompany(modelId ,formType);
            }
        }
        return this.isShowIC;
    }
    /**
     * Forces isShowIC to re-read the dimensions and control parameters on its next call; used when
     * the business model or bill type changes.
     */
    public void resetShowIC(){
        isShowIC = null;
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // setModelValue must come first, because buildCustomDims reads getModelId and
        // getBizModelId from the fields it fills.
        setModelValue();
        buildCustomDims();

        boolean bgModel = ModelUtil.isBGModel(getModelId());
        if(bgModel){
            // In a BG model the business model field is hidden on the new form.
            this.getView().setVisible(false, BIZ_MODEL);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilding the custom dimensions before changeCustomDimStyle is required, since the
        // style pass reads the dimension info from the page cache that buildCustomDims writes.
        buildCustomDims();
        changeCustomDimStyle();
        showAssignUser();

        boolean bgModel = ModelUtil.isBGModel(getModelId());
        if(bgModel){
            this.getView().setVisible(false, BIZ_MODEL);
        }

        ILocaleString ruleName = this.getModel().getDataEntity().getLocaleString("rulename");
        // When the current-locale rule name is empty but a value is stored under "GLang", that
        // value is copied into the current locale so the field shows a name; the locale string is
        // then written back into the model.
        if (StringUtils.isEmpty(ruleName.getLocaleValue()) && null != ruleName.get("GLang")) {
            ruleName.setLocaleValue(ruleName.get("GLang"));
        }
        this.getModel().setValue("rulename",ruleName);
    }


    /**
     * Only makes the user field visible when the assign type is "1"; hiding it for other values
     * happens in propertyChanged.
     */
    private void showAssignUser() {
        String assignType = (String) getModel().getValue(ASSIGN_TYPE);
        if("1".equals(assignType)){
            this.getView().setVisible(true,USER_NAME);
        }
    }

    private void setModelValue() {
        // The model id arrives as the "model" custom parameter from the opener; without it neither
        // model nor business model is set, and getModelId keeps returning 0.
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("model");
        if(modelId != null){
            this.getModel().setValue("model",modelId);
            // Looks up the business model of this model whose number equals
            // BizModelEnum.AUNNALBUDGET and makes it the default business model.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model", "=", modelId));
            qfBuilder.add(new QFilter("number", "=", BizModelEnum.AUNNALBUDGET.getNumber()));
            DynamicObject bizModel =  BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id, name, number",qfBuilder.toArrays());
            this.getModel().setValue(BIZ_MODEL, bizModel);
        }
    }

    /**
     * Hiding all 50 columns first means columns from a previously chosen business model do not
     * stay visible when the new one has fewer custom dimensions.
     */
    private void buildCustomDims() {
        //先隐藏50个自定义维度
        getView().setVisible(false, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5",
                             "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                             "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                             "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20",
                             "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25",
                             "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30",
                             "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                             "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40",
                             "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45",
                             "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50");
        //展示
        DynamicInfoCollection customDimList = AdjustHelper.buildCustomDimInfo(getModelId(), getBizModelId());
        // Each returned dimension carries a "controlkey" naming which adjcustomdimN column it
        // occupies; that column is relabelled with the dimension name and shown.
        if (!customDimList.isEmpty()) {
            EntryGrid entryGrid = getControl("entryentity");
            for (DynamicInfoCollection.InfoObject dimInfo : customDimList.getValues()) {
                String controlKey = (String) dimInfo.getValueByPropName("controlkey");
                String name = (String) dimInfo.getValueByPropName("name");
                entryGrid.setColumnProperty(controlKey, "header", new LocaleString(name));
                getView().setVisible(true, controlKey);
            }
        }
        // Internal-company visibility is refreshed here too, since it also depends on the business
        // model.
        setICVisable();


        // The collection is cached even when empty, so later readers always find the key after
        // this method has run.
        getPageCache().put(CUSTOM_DIMS_INFO_CACHE, SerializationUtils.serializeToBase64(customDimList));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar item clicks go through beforeItemClick, where admin mode restricts the buttons.
        addItemClickListeners(TOOL_BAR_AP);
        // Click listeners on the display fields route the user field and every dimension field
        // through click(), which opens the user list or range picker instead of accepting typed
        // text.
        addClickListeners(USER_NAME, ADJ_ENTITY, ADJ_ACCOUNT, ADJ_METRIC, ADJ_IC,
                          "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5",
                          "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                          "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                          "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20",
                          "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25",
                          "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30",
                          "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                          "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40",
                          "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45",
                          "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50");

        EntryGrid entry = this.getControl("entryentity");
        entry.addCellClickListener(this);
        // Feeds beforeF7Select for these header fields; keys whose control is not found are
        // skipped.
        addF7SelectListeners("bizmodel", "datatype", "changetype", "currency", "dataset", "budgetperiods");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propKey = args.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (propKey) {
            case BIZ_MODEL:
                // Changing the business model deletes every rule row, because their ranges refer
                // to the old business model's dimensions; the IC cache is reset before
                // buildCustomDims, which ends by calling setICVisable.
                getModel().deleteEntryData("entryentity");
                this.resetShowIC();
                buildCustomDims();
                break;
            case ASSIGN_TYPE:
                // A null new value leaves the user field untouched.
                if(newValue != null){
                    if("1".equals(newValue)){
                        getView().setVisible(true,USER_NAME);
                    }else{
                        getView().setVisible(false,USER_NAME);
                        // User name and user ids are cleared together so they stay paired.
                        this.getModel().setValue(USER_NAME,"");
                        this.getModel().setValue("userid","");
                    }
                }
                break;
            case DATASET:
                //切换数据集要清空科目 账户
                clearAccount();
                // The new dataset changes which custom dimensions and whether internal company
                // apply to each row, so cell enablement is recalculated.
                changeCustomDimStyle();
                break;
            case USER_NAME:
                // Clearing the visible user names by hand also drops the stored ids.
                if("".equals(newValue)){
                    this.getModel().setValue("userid","");
                }
                break;
            case ADJ_ENTITY:
            case ADJ_ACCOUNT:
            case ADJ_METRIC:
            case ADJ_IC:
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
                // Every dimension display field shares the same handling: emptying it empties its
                // value column.
                entryChange(propKey);
                break;
            case "billtype":
                // The bill type selects which control parameter decides internal-company
                // visibility, so the cache is reset before re-evaluating.
                this.resetShowIC();
                this.setICVisable();
            default:
                break;
        }
    }


    public void setICVisable(){
        // Starts from the control parameter, then keeps the column visible anyway if any row
        // already holds an internal-company value, so such values can still be seen before saving
        // clears them.
        boolean isShowIc = isShowIC();
        //校验明细时，如果控制参数未开启内部公司
        if(!isShowIc){
            //如果明细中存在内部公司，则显示字段
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            if(entries != null){
                for(DynamicObject entry : entries){
                    if(entry != null && StringUtils.isNotEmpty(entry.getString("adjinternalcompany"))){
                        isShowIc = true;
                    }
                }
            }
        }
        this.getView().setVisible(isShowIc, ADJ_IC);
    }


    /**
     * 显示字段被清空时，同步清空对应的值字段
     *
     * @param propKey 显示字段key
     */
    private void entryChange(String propKey) {
        // The value column key drops the "adj" prefix: "adjaccount" becomes "account" and
        // "adjcustomdim3" becomes "customdim3". Only empty display values are handled; non-empty
        // ones are written together with their value column in fillDimData.
        Object value = this.getModel().getValue(propKey);
        if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
            this.getModel().setValue(propKey.substring(3), null);
        }
    }

    private void clearAccount() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // With no selected row the method returns without clearing anything.
        if (selectRows.length < 1) {
            return;
        }
        int selectRow = selectRows[0];
        // Both the encoded account value and its display text are cleared on the first selected
        // row.
        this.getModel().setValue("account", null, selectRow);
        this.getModel().setValue(ADJ_ACCOUNT, null, selectRow);
    }

    private void changeCustomDimStyle() {
        //数据集变更之后，控制自定义维度单元格的样式
        int rowCounts = getModel().getEntryRowCount("entryentity");
        //拿到自定义维度信息
        String customDimStr = getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        // Nothing is restyled when the cache has not been filled yet by buildCustomDims.
        if(StringUtils.isEmpty(customDimStr)){
            return;
        }
        DynamicInfoCollection customDimList =
                (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // The internal-company check sits inside this custom-dimension loop, so it runs only when
        // at least one custom dimension is cached, and then once per dimension for each row.
        for (DynamicInfoCollection.InfoObject customDim : customDimList.getValues()) {
            String dimId = (String) customDim.getValueByPropName("id");
            String controlKey = (String) customDim.getValueByPropName("controlkey");
            getView().setVisible(true,controlKey);
            for (int i = 0; i < rowCounts; i++) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                // A row without a dataset gives an id that IDUtils.isNotNull rejects, which later
                // disables and clears the internal-company cell of that row.
                Long datasetId = rowObj.getLong("dataset.id");
                DynamicInfoCollection rowCustomDimList =
                        AdjustHelper.getRowCustomDimInfo(customDimList,getModelId(),datasetId);
                // Collects ids of the custom dimensions that the row's dataset actually uses, as
                // reported by AdjustHelper.getRowCustomDimInfo.
                Set<String> dimIds = new HashSet<>(16);
                for (DynamicInfoCollection.InfoObject rowCustomDim : rowCustomDimList.getValues()) {
                    String rowDimId = (String) rowCustomDim.getValueByPropName("id");
                    dimIds.add(rowDimId);
                }
                // A dimension the row's dataset lacks is disabled on that row and its display cell
                // is emptied; otherwise it is re-enabled, which undoes an earlier disable after
                // the dataset changes.
                if(!dimIds.contains(dimId)){
                    getView().setEnable(false,i, controlKey);
                    getModel().setValue(controlKey, null, i);
                }else {
                    getView().setEnable(true,i, controlKey);
                }
                // 数据集包含内部公司维度时，内部公司才可编辑
                boolean isEnableIC = IDUtils.isNotNull(datasetId) && modelCacheHelper.getDimensionList(datasetId)
                        .stream().anyMatch(dim -> SysDimensionEnum.InternalCompany.getNumber().equals(dim.getNumber()));
                // The cell is enabled only when the dataset's dimension list contains
                // InternalCompany, and cleared when it does not.
                getView().setEnable(isEnableIC, i, ADJ_IC);
                if (!isEnableIC) {
                    getModel().setValue(ADJ_IC, null,i);
                }
            }
        }
    }


    private void addF7SelectListeners(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit f7 = this.getControl(f7Key);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Three branches: the business model list is filtered by model and given a close callback; the
     * dataset list is filtered by model and business model; every other registered field
     * (datatype, changetype, currency, budgetperiods) opens the member F7 from NewF7Utils for the
     * dimension resolved from the field name.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();

        if (BIZ_MODEL.equals(propName)) {
            long modelId = getModelId();
            // getModelId returns 0 when no model is set; throwing stops the picker and shows the
            // message.
            if (modelId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "AdjustRuleEditPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            qFilterList.add(new QFilter("model", "=", getModelId()));
            // The action id "bizmodel" makes closedCallBack route the picked row to
            // switchBizModel, which asks before the rule rows are wiped.
            final CloseCallBack closeCallBack = new CloseCallBack(this, "bizmodel");
            listShowParameter.setCloseCallBack(closeCallBack);
        } else if (DATASET.equals(propName)) {
            qFilterList.add(new QFilter("model", "=", getModelId()));
            long bizModelId = getBizModelId();
            // A dataset list is only offered once a business model is chosen.
            if (bizModelId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "AdjustRuleEditPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            qFilterList.add(new QFilter("businessmodel", "=", bizModelId));
        } else {
            //调整实体按照业务模型过滤
            Long modelId = getModelId();
            // The dimension number comes from matching the field name against SysDimensionEnum
            // numbers in getCurrentDimNumber.
            String dimNumber = getCurrentDimNumber(propName);
            MemberF7Parameter f7Param = NewF7Utils.singleF7(
                    modelId,
                    NewF7Utils.getDimension(modelId, dimNumber),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            // The view is the dimension's default view for this business model, and switching
            // views by selected member is turned off so it stays fixed.
            f7Param.setViewId(AdjustHelper.getDimDefaultViewId(modelId, getBizModelId(), dimNumber));
            f7Param.setSwitchViewBySelMem(false);
            // getDimQFilter supplies the leaf-level and per-field restrictions.
            f7Param.addCustomFilter(getDimQFilter(propName));

            if("budgetperiods".equals(propName)){
                //预算期间可以多选
                f7Param.setMultiSelect(true);
            }
            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
        }
    }

    private QFilter getDimQFilter(String ctrlKey) {
        long modelId = getModelId();

        if(modelId == 0L){
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "AdjustRuleEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        // Every dimension is limited to this model, to members deeper than level 1 and to leaf
        // members.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("level", ">", 1);
        qf.and(new QFilter("isleaf", "=", true));

        if ("datatype".equals(ctrlKey)) {
            // Trailing-% LIKE patterns accept members whose long number starts with either prefix,
            // that is the members under those two data type branches.
            qf.and(new QFilter("longnumber", "like", "DataType!Budget%")
                    .or(new QFilter("longnumber", "like", "DataType!RollBudget%")));
        } else if ("changetype".equals(ctrlKey)) {
            // These four change-type numbers are always excluded from the list.
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            noIn.add("DataIntegration");

            //如果是BG模型，则排除实际变动的全部成员
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // The map goes from dimension number to the view id used by this business model; the
            // ChangeType entry locates the ActualChanges member in that view.
            Map<String, Long> viewIds = modelCacheHelper.getViewsByBusModel(getBizModelId());
            Member actualChangesMember = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), viewIds.get(SysDimensionEnum.ChangeType.getNumber()), "ActualChanges");
            // For BGMD models every leaf under ActualChanges is also excluded; when the member is
            // not found only the four fixed numbers are excluded.
            if (ModelServiceHelper.isBGMDModel(modelId) && (null != actualChangesMember)) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }

            qf.and(new QFilter("number", "not in", noIn));
        }
        return qf;
    }

    @Override
    public Long getModelId() {
        // Returns 0 when no model is set; callers treat 0 as "not chosen".
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    public Long getBizModelId() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZ_MODEL);
        // 0 means no business model is chosen, which beforeF7Select and click turn into an error
        // message.
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    public Long getDatasetId() {
        // Reads the "dataset" value the same way and returns 0 when it is empty, which blocks the
        // non-entity pickers in click.
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(DATASET);
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        String dimNum = null;
        // Custom dimension fields are resolved through the cached info, taking the "number" whose
        // "controlkey" equals the field key, so the cache must already be written.
        if(controlKey.contains("custom")){
            String customDimStr = getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
            DynamicInfoCollection customDims =
                    (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey",controlKey);
        }else{
            // For other fields the key is tested against each SysDimensionEnum number in
            // lowercase; the last matching constant in enum order wins, and null is returned when
            // none matches.
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (controlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                }
            }
        }
        return dimNum;
    }


    /**
     * Cell clicks need no handling; the dimension cells are handled through click().
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only the dimension display fields open the range picker; the user field opens the user
        // list further down.
        if (ADJ_ENTITY.equals(key) || ADJ_ACCOUNT.equals(key) || ADJ_METRIC.equals(key) || ADJ_IC.equals(key) || key.startsWith("adjcustomdim")) {
            boolean bgModel = ModelUtil.isBGModel(getModelId());
            EntryGrid entryGrid = this.getControl("entryentity");
            // Takes the first selected grid row; the picker's result is later written back to the
            // selected row in fillDimData.
            int rowNum = entryGrid.getSelectRows()[0];
            if (bgModel) {
                DynamicObject val = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowNum);
                // In a BG model the row's dataset is set to the model's default dataset, written
                // straight into the row entity rather than through getModel().setValue.
                entryRowEntity.set("dataset",val);
            }
            // Account, metric, internal company and custom dimensions depend on the dataset, while
            // the entity only needs a business model.
            if (!ADJ_ENTITY.equals(key)) {
                long datasetId = getDatasetId();
                if (datasetId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请选择数据集。", "AdjustRuleEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                long bizModelId = getBizModelId();
                if (bizModelId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "AdjustRuleEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
            }
            showSelectDimPanel(key, rowNum);
        }else if(USER_NAME.equals(key)){
            showSelectUserPanel();
        }
    }

    /**
     * 打开公式范围设置界面
     */
    private void showSelectDimPanel(String key, int rowNum) {
        String dimNum = getCurrentDimNumber(key);
        List<QFilter> qFilters = new ArrayList<>(16);
        // Members are always limited to the model; accounts additionally to the current dataset.
        qFilters.add(new QFilter("model", "=", getModelId()));
        if (ADJ_ACCOUNT.equals(key)) {
            qFilters.add(new QFilter("dataset", "=", getDatasetId()));
        } else if (ADJ_METRIC.equals(key)) {
            // Metrics are limited to the currency, non-monetary and rate data types.
            Set<String> metricMemNums = new HashSet<>(3);
            metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());
            qFilters.add(new QFilter("datatype", "in", metricMemNums));
        }

        List<MemberCondition> members = null;
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowNum);
        // Existing selections are read from the row's value column (the key without "adj") so the
        // picker opens with them preselected.
        String dimInfo = rowObj.getString(key.substring(3));
        if (StringUtils.isNotEmpty(dimInfo)) {
            members = new ArrayList<>(16);
            // Entries are ";"-separated and their parts "!!"-separated: four parts
            // "number!!type!!scope!!name" for entity and custom dimensions written with a type,
            // three parts "number!!scope!!name" otherwise.
            String[] dimArr = dimInfo.split(";");
            for (String dimStr : dimArr) {
                String[] perDimArr = dimStr.split("!!");
                String type = perDimArr[1];
                String number = perDimArr[0];
                String name = "";
                if(perDimArr.length > 3){
                    name = perDimArr[3];
                }
                if(ADJ_ENTITY.equals(key) || key.startsWith("adjcustomdim")){
                    String range = perDimArr[2];
                    // A three-part entry for entity or custom dimensions has no type, so it is
                    // treated as a plain member with the scope in part 1 and the name in part 2.
                    if(perDimArr.length==3){
                        type = RangeF7PropertyCataEnum.Member.getIndex();
                        range = perDimArr[1];
                        name = perDimArr[2];
                    }
                    if(RangeF7PropertyCataEnum.Property.getIndex().equals(type)){
                        // Property entries store the long number as their number; the member
                        // number is the segment after the first "!", for example "Region!East"
                        // gives "East", while the full long number is kept on the condition.
                        number = number.split("!")[1];
                        MemberCondition memberCondition = new MemberCondition(number, name, null,range);
                        memberCondition.setProp(true);
                        memberCondition.setLongnumber(perDimArr[0]); //属性需要用到longnumber
                        members.add(memberCondition);
                    }else {
                        MemberCondition memberCondition = new MemberCondition(number, name, null,range);
                        members.add(memberCondition);
                    }
                }else {
                    // Account, metric and internal-company entries always have three parts:
                    // number, scope, name.
                    MemberCondition memberCondition = new MemberCondition(number,perDimArr[2],null,perDimArr[1]);
                    members.add(memberCondition);
                }
            }
        }
        // Using the field key as the action id lets closedCallBack route the result to fillDimData
        // and lets fillDimData derive the value column from it.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);

        //调整实体和自定义维度允许按属性选择
        if(ADJ_ENTITY.equals(key) || key.startsWith("adjcustomdim")){
            param.setOpenProperty(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
        }
        param.setSwitchViewBySelMem(false);
        param.setNeedPermCheck(true);
        param.setqFilters(qFilters);
        param.setSign(key);
        param.setEnableView(false);
        param.setQueryDecompose(true);
        param.setCon_list(members);
        param.setBizModelId(getBizModelId());
        // A view id cached under the field key plus "viewId" takes precedence unless it is "0";
        // otherwise the business model's view for the dimension is used.
        String viewIdStr = getPageCache().get(key+"viewId");
        Long viewId;
        if(StringUtils.isNotEmpty(viewIdStr) && !"0".equals(viewIdStr)){
            viewId = Long.valueOf(viewIdStr);
        }else {
            viewId = BusinessModelServiceHelper.getInstance().getViewId(getBizModelId(), dimNum, getModelId());
        }
        CustomF7utils.openCustomF7Range(getModelId(), dimNum, viewId, getView(), param);
    }



    /**
     * 选择用户
     */
    private void showSelectUserPanel() {
        Set<Long> userIds = new HashSet<>(16);
        // Stored user ids are ";"-joined, so "101;205" gives {101, 205}, which are preselected in
        // the multi-select user list; each part is parsed with Long.valueOf.
        String userId = (String)getModel().getValue("userid");
        if (StringUtils.isNotEmpty(userId)) {
            String[] userIdArr = userId.split(";");
            for (String perUserId : userIdArr) {
                userIds.add(Long.valueOf(perUserId));
            }
        }

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        if (!userIds.isEmpty()) {
            listShowParameter.setSelectedRows(userIds.toArray());
        }
        // The callback id routes the selection to fillUserData.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, USER_NAME));
        getView().showForm(listShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id is the key given to each CloseCallBack: "bizmodel" from beforeF7Select, a
        // dimension field key from showSelectDimPanel, or the user field key from
        // showSelectUserPanel.
        switch (actionId) {
            case "bizmodel":
                switchBizModel(evt);
                break;
            case ADJ_ENTITY:
            case ADJ_ACCOUNT:
            case ADJ_METRIC:
            case ADJ_IC:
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
                fillDimData(evt);
                break;
            case USER_NAME:
                fillUserData(evt);
                break;
            default:
                break;
        }

    }

    /**
     * 切换业务模型函数
     */
    private void switchBizModel(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // A cancelled or empty pick leaves the business model unchanged.
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        Long oldBizModelId = getBizModelId();
        Long bizModelId = (Long) returnData.get(0).getPrimaryKeyValue();
        // Picking the current business model again does nothing; otherwise both ids are kept in
        // the page cache as strings for confirmCallBack, and the user is asked before rows are
        // cleared.
        if(!oldBizModelId.equals(bizModelId)){
            getPageCache().put("oldBizModelId",oldBizModelId.toString());
            getPageCache().put("bizModelId",bizModelId.toString());
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bizmodel", this);
            this.getView().showConfirm(ResManager.loadKDString("切换业务模型会将当前规则明细数据清空，是否继续？","AdjustRuleEditPlugin_4","epm-eb-formplugin",new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    /**
     * 二次确认弹窗回调函数
     *
     * @param messageBoxClosedEvent the event object
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if("bizmodel".equals(callBackId) ) {
            // Yes sets the new business model through the model, which fires propertyChanged to
            // clear the rows and rebuild the custom dimensions.
            if(MessageBoxResult.Yes == result) {
                Long bizModelId = IDUtils.toLong(getPageCache().get("bizModelId"));
                getModel().setValue("bizmodel", bizModelId);
            }else {
                Long oldBizModelId = IDUtils.toLong(getPageCache().get("oldBizModelId"));
                // No restores the old id inside beginInit/endInit so no property-change handling
                // runs, then refreshes the field's display.
                getModel().beginInit();
                getModel().setValue("bizmodel", oldBizModelId);
                getModel().endInit();
                this.getView().updateView("bizmodel");
            }
        }
        // Confirm path for a rule already in use: beforeDoOperation cancelled the save, so this
        // branch repeats its cleanup and saves the entity itself.
        if("save_comfirm".equals(callBackId)){
            if(MessageBoxResult.Yes == result){
                //校验明细时，控制参数未开启内部公司 则 数据清空
                if(!isShowIC()){
                    for (int i = 0 ; i< this.getModel().getEntryRowCount("entryentity");i++){
                        this.getModel().setValue(ADJ_IC,null,i);
                        this.getModel().setValue("internalcompany",null,i);
                    }
                }
                removeEmptyEntry();
                this.setICVisable();
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","AdjustRuleEditPlugin_5","epm-eb-formplugin",new Object[0]));
            }
        }
    }

    /**
     * 选择用户卡片回调函数
     */
    private void fillUserData(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // A null result means the list was closed without confirming, so the current users stay.
        if (returnData == null) {
            return;
        }

        StringBuilder nameInfo = new StringBuilder();
        StringBuilder valueInfo = new StringBuilder();
        // Joins primary keys and names with ";" and drops the trailing separator: rows (101, "U1")
        // and (205, "U2") give userid "101;205" and username "U1;U2". An empty selection yields
        // two empty strings and clears the user.
        for (int i = 0; i < returnData.size(); i++) {
            ListSelectedRow selectedRow = returnData.get(i);
            valueInfo.append(selectedRow.getPrimaryKeyValue()).append(";");
            nameInfo.append(selectedRow.getName()).append(";");
        }
        if (StringUtils.isNotEmpty(valueInfo.toString())) {
            valueInfo.deleteCharAt(valueInfo.lastIndexOf(";"));
        }
        if (StringUtils.isNotEmpty(nameInfo.toString())) {
            nameInfo.deleteCharAt(nameInfo.lastIndexOf(";"));
        }
        getModel().setValue(USER_NAME, nameInfo.toString());
        getModel().setValue("userid", valueInfo.toString());
    }


    /**
     * 维度公式范围的返回回调函数
     */
    private void fillDimData(ClosedCallBackEvent evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Results are written to the first selected row; without a selection the result is
        // dropped.
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int row = selectRows[0];
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        // A null result means the picker was cancelled and the row stays as it was.
        if (returnData == null) {
            return;
        }
        String actionId = evt.getActionId();
        // An empty result clears both the display column and its value column.
        if (returnData.isEmpty()) {
            getModel().setValue(actionId, null, row);
            getModel().setValue(actionId.substring(3), null, row);
        } else {
            StringBuilder showName = new StringBuilder();
            StringBuilder showValue = new StringBuilder();
            for (DynamicObject memberInfo : returnData) {
                String number = memberInfo.getString("number");
                String name = memberInfo.getString("name");
                int scope = memberInfo.getInt("scope");
                buildDimShowName(showName, name, scope);
                if(ADJ_ENTITY.equals(actionId) || actionId.startsWith("adjcustomdim")){
                    String type = memberInfo.getString("type");
                    // Property entries store their long number in place of the number, so
                    // showSelectDimPanel can recover both the member number and the long number
                    // later.
                    if(RangeF7PropertyCataEnum.Property.getIndex().equals(type)){
                        String longnumber = memberInfo.getString("longnumber");
                        buildDimShowValue(showValue, longnumber, scope, name,type);
                    }else{
                        buildDimShowValue(showValue, number, scope, name, type);
                    }
                }else {
                    // Account, metric and internal-company values are encoded without a type part,
                    // which getAccountIds relies on when it reads part 1 as the scope.
                    buildDimShowValue(showValue, number, scope, name, null);
                }
            }
            getModel().setValue(actionId, setReturnValue(showName), row);
            getModel().setValue(actionId.substring(3), setReturnValue(showValue), row);
            // The overlap check runs after the new value is written, so isSameAccount reads it
            // from the model; on overlap both columns are cleared again and the message shows the
            // 1-based row number.
            if (ADJ_ACCOUNT.equals(actionId)) {
                boolean isSame = isSameAccount(row);
                if (isSame) {
                    getModel().setValue(actionId, null, row);
                    getModel().setValue(actionId.substring(3), null, row);
                    this.getView().showTipNotification(ResManager.loadResFormat("第%1行科目与其他行科目存在交集。", "AdjustRuleEditPlugin_7", "epm-eb-formplugin", row + 1));
                }
            }
        }
    }

    /**
     * Without a type the entry is "number!!scope!!name;", for example number "A", scope 2, name
     * "N" gives "A!!2!!N;"; with a type it becomes "number!!type!!scope!!name;".
     */
    private void buildDimShowValue(StringBuilder returnInfo, String number, int scope, String name,String type) {
        if(org.apache.commons.lang3.StringUtils.isEmpty(type)){
            returnInfo.append(number).append("!!")
                    .append(scope).append("!!")
                    .append(name).append(';');
        }else{
            returnInfo.append(number).append("!!")
                    .append(type).append("!!")
                    .append(scope).append("!!")
                    .append(name).append(';');
        }
    }

    /**
     * A scope of RangeEnum.ONLY shows just the name; any other scope appends a localized connector
     * and the range name before the ";".
     */
    private void buildDimShowName(StringBuilder returnInfo, String name, int scope) {
        if (RangeEnum.getRangeByVal(scope) == RangeEnum.ONLY) {
            returnInfo.append(name).append(';');
        } else {
            returnInfo.append(name).append(ResManager.loadKDString("的", "AdjustRuleEditPlugin_9", "epm-eb-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(scope).getName())
                    .append(';');
        }
    }

    /**
     * Removes the last ";" from the builder itself and returns the text; an empty or null builder
     * yields "".
     */
    private String setReturnValue(StringBuilder showInfo) {
        if (showInfo == null || showInfo.length() == 0) {
            return "";
        }
        return showInfo.deleteCharAt(showInfo.lastIndexOf(";")).toString();
    }

    /**
     * 填入的科目不能有相同
     */
    private boolean isSameAccount(int rowNum) {
        boolean isSame = false;
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowNum);
        String currAccount = rowObj.getString("account");
        Set<String> accountNumSet = getAccountIds(currAccount);
        Set<String> accountNumSetV = new HashSet<>(16);
        int rowCounts = getModel().getEntryRowCount("entryentity");
        for (int num = 0; num < rowCounts; num++) {
            if (rowNum != num) {
                DynamicObject anotherRowObj = getModel().getEntryRowEntity("entryentity", num);
                String anotherAccount = anotherRowObj.getString("account");
                Set<String> anotherAccountNumSet = getAccountIds(anotherAccount);
                // Rows whose accounts expand to nothing are skipped.
                if (!anotherAccountNumSet.isEmpty()) {
                    // The intersection is taken on a scratch copy so the current row's set stays
                    // intact; when there is no overlap the scratch set is already empty, so the
                    // next row starts from a fresh copy.
                    accountNumSetV.addAll(accountNumSet);
                    accountNumSetV.retainAll(anotherAccountNumSet);
                    if (!accountNumSetV.isEmpty()) {
                        isSame = true;
                        accountNumSetV.clear();
                        return isSame;
                    }
                }
            }
        }
        return isSame;
    }


    /**
     * 通过value的字符串拿到科目
     *
     * @param accountStr 科目member值
     * @return 科目
     */
    private Set<String> getAccountIds(String accountStr) {
        // Each ";"-separated entry "number!!scope!!name" is expanded through the model cache with
        // the Account dimension, view 0, the number and the scope parsed from part 1, and all
        // resulting member numbers are collected; a null member list adds nothing.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Set<String> accountNumSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(accountStr)) {
            String[] accountArr = accountStr.split(";");
            for (String perAccount : accountArr) {
                String[] perAccountArr = perAccount.split("!!");
                List<Member> memberList =
                        modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L,
                                                   perAccountArr[0], Integer.parseInt(perAccountArr[1]));
                if(memberList != null){
                    List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    accountNumSet.addAll(memberNumbers);
                }
            }
        }
        return accountNumSet;
    }

    /**
     * 保存前校验
     * @param args 点击保存前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // The admin-mode check runs for every operation and cancels before the base handling when
        // it reports a restriction.
        if(AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())){
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // Save checks run in order and the first failure cancels with a tip: rule name, user for
        // assign type "1", internal company, data type against budget periods; then the
        // referenced-rule confirmation.
        if("save".equals(opType)){
            //规则名称不能为空
            Object value = this.getModel().getValue("rulename");
            if (value == null || StringUtils.isEmpty(value.toString())) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("规则名称不能为空。","AdjustRuleEditPlugin_12","epm-eb-formplugin",new Object[0]));
                return;
            }
            //分配类型为指定用户时，必须选择用户
            String assignType = (String)this.getModel().getValue(ASSIGN_TYPE);
            if("1".equals(assignType)){
                String userId = (String)this.getModel().getValue("userid");
                if(StringUtils.isEmpty(userId)){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择用户","AdjustRuleEditPlugin_10","epm-eb-formplugin",new Object[0]));
                    return;
                }
            }

            //校验内部公司
            boolean isShowIC = this.isShowIC();
            // When the internal-company parameter is off, rows that hold an internal-company value
            // are remembered so their values can be cleared before saving.
            List<Integer> rowIndexes = new ArrayList<>();
            if(!isShowIC) {
                String billtype = (String)this.getModel().getValue("billtype");
                String paramString =  ParamEnum.BG090.name();
                DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                if(entries != null){
                    for(int i=0 ; i<entries.size() ; i++){
                        DynamicObject entry = entries.get(i);
                        String ic = entry.getString("internalcompany");
                        if(StringUtils.isNotEmpty(ic)){
                            rowIndexes.add(i);
                        }
                        // Any row for which AdjustHelper.hasNotICNone is true cancels the save
                        // with the BG090 parameter tip.
                        if(AdjustHelper.hasNotICNone(ic)){
                            args.setCancel(true);
                            this.getView().showTipNotification(BusinessTipUtils.adjustICParam(paramString));
                            return;
                        }
                    }
                }
            }

            // 校验数据类型和预算期间
            String validateMsg = validateDataTypeAndPeriod();
            if(StringUtils.isNotEmpty(validateMsg)) {
                args.setCancel(true);
                this.getView().showTipNotification(validateMsg);
                return;
            }

            //调整规则已被引用时，需确认后再保存
            Long billId = (Long)this.getModel().getValue("id");
            // A new rule has id 0, which isAdjustRuleUsed answers with false without querying.
            boolean adjustRuleUsed = isAdjustRuleUsed(billId);
            if(adjustRuleUsed){
                // The save is cancelled and the dialog's "save_comfirm" answer is handled in
                // confirmCallBack, which saves on its own.
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("该规则已被引用。是否确认修改？","AdjustRuleEditPlugin_11","epm-eb-formplugin",new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Save,new ConfirmCallBackListener("save_comfirm",this));
            }else {
                //未启用内部公司后 删除开启内部公司填入的值
                for(int row : rowIndexes){
                    this.getModel().setValue(ADJ_IC,null,row);
                    this.getModel().setValue("internalcompany",null,row);
                }
                removeEmptyEntry();
                this.setICVisable();
            }

            // The log entry is written in both branches, including the one that cancels and defers
            // saving to the confirm dialog.
            String billNo = (String)this.getModel().getValue("billno");
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存","AdjustRuleEditPlugin_13","epm-eb-formplugin");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("调整规则：%1$s已保存。","AdjustRuleEditPlugin_14","epm-eb-formplugin");
            writeLog(billNo, "save", opName, opDescription, billNo);
        }

    }


    /**
     * 物理删除没有数据的空行
     */
    private void removeEmptyEntry(){
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isEmpty(entryentity)){
            return;
        }
        // Indexes are collected first and deleted in one call, so deleting does not shift indexes
        // still being scanned.
        List<Integer> needRemove = new ArrayList<>();
        for(int i = 0; i<entryentity.size(); i++){
            DynamicObject dynamicObject = entryentity.get(i);
            Object dataset = dynamicObject.get("dataset");
            Object adjentity = dynamicObject.get(ADJ_ENTITY);
            //既没填数据集，也没填调整实体，则删除这一行
            if((dataset == null || Objects.equals(0, dataset)) && (adjentity == null || StringUtils.isEmpty(adjentity+""))){
                needRemove.add(i);
            }
        }

        //删除存在需要删除的行
        int[] ints = new int[needRemove.size()];
        for(int i=0 ; i<needRemove.size(); i++){
            ints[i] = needRemove.get(i);
        }
        this.getModel().deleteEntryRows("entryentity", ints);
    }


    /**
     * 判断调整规则是否已被调整单引用
     */
    private boolean isAdjustRuleUsed(Long pkId) {
        // Id 0 means the rule was never saved and so cannot be referenced.
        if (pkId == 0) {
            return false;
        }
        // Counts adjustment bills on the "epm" route whose rule column holds this id; any positive
        // count means the rule is in use.
        String countSql = "select count(1) count from t_eb_adjustbill where fadjustrule=" + pkId;
        int count = 0;
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + "isAdjustRuleUsed", DBRoute.of("epm"), countSql,
                null)) {
            while (ds != null && ds.hasNext()) {
                Row r = ds.next();
                count = r.getInteger("count");
            }
        }
        return (count > 0);
    }

    /**
     * 获取体系的字段key
     */
    public String getModelFieldKey() {
        return "model";
    }

    /**
     * 获取业务模型的字段key
     */
    public String getBizCtrlRangeKey() {
        return "bizModel";
    }

    /**
     * 管理员模式下，控制工具条按钮
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 管理员模式下，控制工具条按钮，允许操作：关闭 btn_close；
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("btn_close"));
    }

    /**
     * 校验数据类型和预算期间
     *
     * @return 错误提示信息
     */
    private String validateDataTypeAndPeriod() {
        DynamicObject dataType = getModel().getDataEntity().getDynamicObject("datatype");
        DynamicObjectCollection selectedPeriods = getModel().getDataEntity().getDynamicObjectCollection("budgetperiods");
        // Nothing to check when no data type or no budget period is chosen, so an empty message is
        // returned.
        if(dataType == null || CollectionUtils.isEmpty(selectedPeriods)) {
            return "";
        }
        String dataTypeNumber = dataType.getString("number");
        Set<String> periodNumbers = AdjustHelper.getBudgetPeriodNumbers(getModelId(), dataTypeNumber);
        // An empty set of allowed periods for the data type leaves the selection unrestricted.
        if(CollectionUtils.isNotEmpty(periodNumbers)) {
            Set<String> selectedPeriodNumbers = selectedPeriods.stream()
                    .map(budgetPeriod -> budgetPeriod.getString("fbasedataid.number")).collect(Collectors.toSet());
            if(!periodNumbers.containsAll(selectedPeriodNumbers)) {
                // The message quotes the first 10 characters of the data type number as the prefix
                // the periods must match.
                String periodPrefix = dataTypeNumber.substring(0, 10);
                return ResManager.loadResFormat("预算期间和滚动预算下的数据类型需匹配，数据类型的内码前缀为：%1，预算期间需大于等于%1。",
                        "AdjustRuleEditPlugin_17", "epm-eb-formplugin", periodPrefix);
            }
        }
        return "";
    }
}
