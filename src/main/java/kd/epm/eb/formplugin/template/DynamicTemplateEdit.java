/*
 * Edits a dynamic template's properties and hands the edited template back to the calling form as
 * serialized bytes. On open, afterCreateNewData fills the fields from a BgTemplate passed in the
 * "bgtemplate_info" custom parameter, or sets defaults for a new template. The F7 hooks limit the
 * dataset list to the current model, and the relation-scheme list to schemes that fit the chosen
 * dataset. A "confirm" operation stores its outcome in the page-cache key "validationPass". The
 * save click reads that key and only then rebuilds the BgTemplate from the form, checks that its
 * number is unique, returns it and closes the form.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 动态表属性设置插件
 */
public class DynamicTemplateEdit extends AbstractBasePlugin implements BeforeF7SelectListener {

    private static final String BAR_SAVE = "bar_save";
    /**
     * Custom-parameter key holding the serialized BgTemplate. Both getBgTemplate and
     * initTemplateInfo read it, so opening and saving work on the same template.
     */
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BAR_SAVE);

        // Each lookup is null-checked because a control may be missing from the form layout, and
        // the listener is only attached when the control exists.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("dataset");
        if (basedataEdit != null){
            basedataEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit dimrelation =(BasedataEdit) this.getControl("dimrelationinfo2");
        if (dimrelation != null){
            dimrelation.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BgTemplate bgTemplate = this.getBgTemplate();
        // Model id and catalog id from the custom parameters take priority over the template's own
        // values further down.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        String catalogId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_TEMPLATE_CATALOG_ID");
        if (bgTemplate != null) {
            this.getModel().setValue("id", bgTemplate.getId());
            // When the template has a local name, it is Base64-decoded back into the name value;
            // otherwise the plain name is used. initTemplateInfo writes localName as the Base64 of
            // this same field, so the value round-trips.
            this.getModel().setValue("name", StringUtils.isNotEmpty(bgTemplate.getLocalName())?
                    SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
            this.getModel().setValue("number", bgTemplate.getNumber());
            this.getModel().setValue("dataunit", bgTemplate.getDataunit());
            this.getModel().setValue("dataset", bgTemplate.getDatasetID());
            // These flags are stored as "1"/"0" strings, so any value other than "1", including
            // null, shows as unchecked. initTemplateInfo writes them back as "1"/"0".
            this.getModel().setValue("isreadonly", "1".equals(bgTemplate.getIsReadOnly()) ? true: false);
            this.getModel().setValue("isrelation", "1".equals(bgTemplate.getIsDimRelation()) ? true: false);
            this.getModel().setValue("floatcalculate", "1".equals(bgTemplate.getFloatcalculate()) ? true: false);
            List<Long> dimRelations = bgTemplate.getDimRelations();
            if (dimRelations != null){
                Long[] dimrelationinfo = dimRelations.toArray(new Long[0]);
                // The relation ids are set on the multi-select base-data field as an array. A null
                // list leaves the field empty.
                this.getModel().setValue("dimrelationinfo2", dimrelationinfo);
            }

            // An existing template (id non-null and non-zero) cannot change its dataset.
            if (bgTemplate.getId() != null && bgTemplate.getId() != 0L) {
                getView().setEnable(false, "dataset");
            }
            // The dataset is also locked when the "issetarea" parameter is the string "true", even
            // for a template without an id.
            if("true".equals(getView().getFormShowParameter().getCustomParam("issetarea"))) {
                getView().setEnable(false, "dataset");
            }
            // Boolean.TRUE.equals treats a null getter result as false.
            this.getModel().setValue("runrulewhenopen",Boolean.TRUE.equals(bgTemplate.getRunRuleWhenOpenBoolean()) ? true: false);
            this.getModel().setValue("runexaminewhenopen", Boolean.TRUE.equals(bgTemplate.getRunExamineWhenOpenBoolean()) ? true: false);
            this.getModel().setValue("virtualmodeswitch", Boolean.TRUE.equals(bgTemplate.getVirtualModeSwitch()) ? true: false);
            this.getModel().setValue("rptreadonly", bgTemplate.getRptReadOnly());

            // The type is shown as its string form and locked, so an existing template cannot
            // change type. initTemplateInfo converts it back with Convert.toInt.
            int templatetype = bgTemplate.getTemplatetype();
            this.getModel().setValue("templatetype", Convert.toStr(templatetype));
            getView().setEnable(false, "templatetype");
            this.getModel().setValue("synccalcrule", bgTemplate.isSyncCalcRule());
        } else {
            // 默认打开公式
            this.getModel().setValue("runrulewhenopen", true);
            // 获取模板类型 - 从参数获取
            OpenTemplatePojo openTemplatePojo =
                    KdUtils.getParameterPojo(this.getView().getFormShowParameter(), OpenTemplatePojo.class);
            // For a new template, the type comes from the enum constant named in the
            // OpenTemplatePojo parameter. Enum.valueOf throws IllegalArgumentException if no
            // constant has that name.
            BgTemplateTypeEnum bgTemplateTypeEnum =
                    BgTemplateTypeEnum.valueOf(openTemplatePojo.getBgTemplateTypeEnumNameString());
            this.getModel().setValue("templatetype", bgTemplateTypeEnum.getNumber());
        }
        // 设置体系和目录
        if (IDUtils.isNotEmptyLong(modelId)){
            // IDUtils.isNotEmptyLong decides whether the parameter id is used; if it is not, the
            // template's model id is the fallback. With neither, the field stays unset and
            // getModelId returns 0.
            this.getModel().setValue("model", modelId);
        } else if (bgTemplate != null) {
            this.getModel().setValue("model", bgTemplate.getModelID());
        }
        // The catalog follows the same rule: a non-empty parameter wins, otherwise the template's
        // catalog is used.
        if (!StringUtils.isEmpty(catalogId)) {
            this.getModel().setValue("templatecatalog",catalogId);
        } else if(bgTemplate != null){
            this.getModel().setValue("templatecatalog",bgTemplate.getCatalog());
        }

        // 是否报表只读
        if (!Boolean.TRUE.equals(this.getModel().getValue("isreadonly"))){
            // 非只读  隐藏部分字段
            this.getView().setVisible(false,"runexaminewhenopen");
        }else {
            // 只读  隐藏部分字段
            this.getView().setVisible(false,"rptreadonly");
        }
    }

    /**
     * Returns null when the parameter is absent or empty, which afterCreateNewData treats as
     * creating a new template.
     */
    private BgTemplate getBgTemplate() {
        BgTemplate bgTemplate = null;
        String bgTemplate_string = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(bgTemplate_string)) {
            bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplate_string);
        }
        return bgTemplate;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        switch (key) {
            case BAR_SAVE:
                // The save only goes ahead when the last "confirm" operation stored "true". With
                // no confirm yet, or a failed one, the click does nothing.
                if ("true".equals(getPageCache().get("validationPass"))) {
                    BgTemplate templateinfo = this.initTemplateInfo();
                    // The uniqueness check runs before returning data. If it throws, nothing is
                    // sent to the parent and the form stays open.
                    TemplateService.getInstance().checkNumberUnique(templateinfo.getId(), this.getModelId(), Convert.toStr(this.getModel().getValue("number")));
                    this.returnToDynamicTemplateList(templateinfo);
                }
                break;
        }
    }

    private void returnToDynamicTemplateList(BgTemplate templateinfo) {
        // The parent gets the serialized BgTemplate, in the same byte form this form reads from
        // its custom parameter, and then the form closes.
        this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(templateinfo));
        this.getView().close();
    }

    /**
     * Starts from the passed template when there is one, so fields this form does not edit (id,
     * model, catalog and others) keep their incoming values. Otherwise it starts from an empty
     * BgTemplate.
     */
    private BgTemplate initTemplateInfo() {
        BgTemplate bgTemplate = null;
        String bgTemplate_string = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(bgTemplate_string)) {
            bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplate_string);
        } else {
            bgTemplate = new BgTemplate();
        }
        // String.valueOf turns a null field value into the text "null".
        bgTemplate.setName(String.valueOf(this.getModel().getValue("name")));
        bgTemplate.setNumber(String.valueOf(this.getModel().getValue("number")));
        bgTemplate.setLocalName(SerializationUtils.serializeToBase64(this.getModel().getValue("name")));
        bgTemplate.setDataunit(String.valueOf(this.getModel().getValue("dataunit")));
        // The dataset id, and the business model when the dataset references one, are copied only
        // when a dataset is selected. Otherwise they keep their incoming values.
        if (this.getModel().getValue("dataset") instanceof DynamicObject) {
            bgTemplate.setDatasetID(((DynamicObject) this.getModel().getValue("dataset")).getLong("id"));
            DynamicObject busModelObj = ((DynamicObject)this.getModel().getValue("dataset")).getDynamicObject("businessmodel");
            if (busModelObj != null) {
                bgTemplate.setBizModel(busModelObj.getLong("id"));
            }
        }
        bgTemplate.setTemplatetype(Convert.toInt(this.getModel().getDataEntity().getString("templatetype")));
        boolean isReadOnlyBoolean = this.getModel().getDataEntity().getBoolean("isReadOnly");
        String isReadOnly = isReadOnlyBoolean ? "1" : "0";
        bgTemplate.setIsReadOnly(isReadOnly);

        // The relation list is filled only when "isrelation" is on; otherwise it is replaced with
        // an empty list.
        String isrelation = this.getModel().getDataEntity().getBoolean("isrelation") ? "1" : "0";
        bgTemplate.setIsDimRelation(isrelation);

        if ("1".equals(isrelation)) {
            MulBasedataDynamicObjectCollection dynamicObjectCollection =
                    (MulBasedataDynamicObjectCollection) this.getModel().getValue("dimrelationinfo2");
            // An enabled relation flag with no scheme selected aborts the save with a business
            // exception, shown to the user.
            if (dynamicObjectCollection.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请选择维度成员关系方案。",
                        "DimensionRelationPlugin_15", "epm-eb-formplugin"));
            }
            // Each row of the multi-select collection keeps the referenced scheme's id under
            // "fbasedataid_id".
            List<Long> dimRelations = dynamicObjectCollection.stream()
                    .map(e -> e.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            bgTemplate.setDimRelations(dimRelations);
        } else {
            // 清空
            bgTemplate.setDimRelations(new ArrayList<>(10));
        }

        String floatcalculate = this.getModel().getDataEntity().getBoolean("floatcalculate") ? "1" : "0";
        bgTemplate.setFloatcalculate(floatcalculate);

        // The run-rule and run-examine-on-open flags are copied from the data entity by the shared
        // helper.
        TemplateHelper.setBgTemplateRunExamineOrRuleWhenOpen(bgTemplate,this.getModel().getDataEntity());

        boolean rptReadOnly =this.getModel().getDataEntity().getBoolean("rptreadonly");
        bgTemplate.setRptReadOnly(rptReadOnly);

        boolean syncCalcRule=this.getModel().getDataEntity().getBoolean("synccalcrule");
        bgTemplate.setSyncCalcRule(syncCalcRule);
        // 页面版本号 - 从参数获取
        OpenTemplatePojo openTemplatePojo =
                KdUtils.getParameterPojo(this.getView().getFormShowParameter(), OpenTemplatePojo.class);
        // The version string comes from the same OpenTemplatePojo parameter used when creating a
        // new template.
        bgTemplate.setTempversionString(openTemplatePojo.getVersionString());
        bgTemplate.setVirtualModeSwitch(this.getModel().getDataEntity().getBoolean("virtualmodeswitch"));

        return bgTemplate;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the "confirm" operation updates the flag. A failure writes "false", so an earlier
        // success cannot let a later save through.
        if (afterDoOperationEventArgs.getOperateKey().equals("confirm")) {
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            if (opResult.isSuccess()) {
                getPageCache().put("validationPass", "true");
            } else {
                getPageCache().put("validationPass", "false");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // 数据集
        if ("dataset".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Filters already configured on the control are kept, and a "model = current model"
            // filter is appended. When getModelId returns 0 the filter matches model 0.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("dataset")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
        // 模板维度关系方案
        else if ("dimrelationinfo2".equals(key)) {
            // Relation schemes can only be chosen against a dataset. Throwing here stops the
            // selection list from opening.
            DynamicObject dataset = (DynamicObject) this.getModel().getValue("dataset");
            if (dataset == null) {
                throw new KDBizException(ResManager.loadKDString("请先指定模板对应的数据集，再启用模板维度关系。",
                        "DimensionRelationPlugin_14", "epm-eb-formplugin"));
            }
            Long datasetId = dataset.getLong("id");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            // The dataset's dimensions come from the model cache; a scheme touching any other
            // dimension is excluded below.
            List<Dimension> list = modelCache.getDimensionList(datasetId);
            List<Long> dimensionIds = list.stream().map(Dimension::getId).collect(Collectors.toList());

            // 该模板关联的维度配置中数据集字段产生的范围的维度配置关系
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            // Loads enabled schemes of the current model whose scope is TEMPLATE, with their
            // dimension and view entries.
            qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
            qFilter.and(new QFilter("enable", "=", true));
            String sql = "id, number, entryentity.dimension, entryentity.dimviews";
            DynamicObject[] dimensionrelations = BusinessDataServiceHelper.load("epm_dimensionrelation",
                    sql, qFilter.toArray());
            // Every loaded scheme starts as a candidate; the loop below removes the ones that do
            // not fit the dataset.
            Set<Long> relationIds = Arrays.stream(dimensionrelations).
                    map(o -> o.getLong("id")).collect(Collectors.toSet());

            // 清单用的维度视图数据
            Map<String, List<Long>> dimViewGroup = modelCache.getViewGroupViewsByDataSet(datasetId);
            // Each view group's id list becomes a HashSet so it can be intersected with a scheme's
            // view ids. The merge function keeps the later value on a key clash.
            Map<String, HashSet<Long>> dimViewMap = dimViewGroup.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, v -> new HashSet<>(v.getValue()), (o1, o2)-> o2));

            // A scheme is dropped if any entry's dimension is outside the dataset, or if an entry
            // lists views that share none with the dataset's views for that dimension. Example:
            // dataset dimensions {A,B}, dataset views for A {3}; a scheme whose entry for A has
            // views {1,2} has an empty intersection and is removed. Entries without views pass.
            for (DynamicObject relation : dimensionrelations) {
                Long relationId = relation.getLong("id");
                DynamicObjectCollection dyObjCollection = relation.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(dyObjCollection)) {
                    for (DynamicObject dyObj : dyObjCollection) {
                        Long dimensionId = dyObj.getLong("dimension.id");
                        if (!dimensionIds.contains(dimensionId)) {
                            relationIds.remove(relationId);
                            // Once one dimension is outside the dataset the scheme is already
                            // removed, so its remaining entries are skipped.
                            break;
                        }
                        DynamicObjectCollection viewCollection = dyObj.getDynamicObjectCollection("dimviews");
                        if(CollectionUtils.isEmpty(viewCollection)){
                            continue;
                        }
                        Set<Long> viewIdSet = viewCollection.stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toSet());
                        Dimension dimension = modelCache.getDimension(dimensionId);
                        // If the cache has no such dimension, or the dataset has no view group
                        // under its number, the view check is skipped and the entry passes.
                        if (dimension != null && dimViewMap.get(dimension.getNumber()) != null) {
                            Sets.SetView<Long> viewIntersection =
                                    Sets.intersection(viewIdSet, dimViewMap.get(dimension.getNumber()));
                            if (CollectionUtils.isEmpty(viewIntersection)) {
                                relationIds.remove(relationId);
                            }
                        }
                    }
                }
            }

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("dimrelationinfo2")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // Only the surviving scheme ids are listed, on top of any filters already on the
            // control.
            qFilterList.add(new QFilter("id", "in", relationIds));
            showParameter.setMultiSelect(true);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            // Multiple schemes may be picked; the result returns through closedCallBack under
            // "select_dimrelation".
            showParameter.setCloseCallBack(new CloseCallBack(this, "select_dimrelation"));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        if("dimrelationinfo2".equals(e.getProperty().getName())) {
            // Only the first change row is inspected. When its new value is a map keyed by scheme
            // id, those ids are validated before the change is applied.
            ChangeData changeData = e.getChangeSet()[0];
            if (changeData.getNewValue() instanceof LinkedHashMap) {
                LinkedHashMap<Long, DynamicObject> newValues = (LinkedHashMap<Long, DynamicObject>)changeData.getNewValue();
                List<Long> ids = new ArrayList<>(newValues.keySet());
                TemplateService.getInstance().checkSelectedDimrelation(ids, this.getModelId(),getBusinessmodelIdLong());
            }
        }
    }

    /**
     * 获取业务体系,用于校验
     */
    public Long getBusinessmodelIdLong(){
        // Passes the current dataset value, which may be null, to the service that resolves its
        // business model.
        DynamicObject dataset = (DynamicObject) this.getModel().getValue("dataset");
        return TemplateService.getInstance().getBusinessmodelIdLong(dataset);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String nameString = dataEntityProperty.getName();
        switch (nameString) {
            case "dataset":
                //选择了新的数据集,需要清空已选择的维度关系方案
                this.getModel().setValue("dimrelationinfo2",null);
                break;
            case "isreadonly":
                // Turning read-only on shows run-examine and hides report-read-only; turning it
                // off does the opposite. This matches the visibility set in afterCreateNewData,
                // and both branches reset run-examine to false.
                if (Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())) {
                    // 只读
                    this.getView().setVisible(true,"runexaminewhenopen");
                    this.getView().setVisible(false,"rptreadonly");
                    // 默认为非选中
                    this.getModel().setValue("runexaminewhenopen", false);

                } else {
                    // 非只读
                    this.getView().setVisible(false,"runexaminewhenopen");
                    this.getView().setVisible(true,"rptreadonly");
                    // 默认为非选中
                    this.getModel().setValue("runexaminewhenopen", false);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key){
            case "select_dimrelation":
                if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    // An empty selection returns early and leaves the current schemes unchanged.
                    if (returnData.size() == 0) {
                        return;
                    }
                    // Primary keys are cast to Long, checked through the same service call as
                    // beforePropertyChanged, and written as an array like in afterCreateNewData.
                    List<Long> ids = returnData.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                    TemplateService.getInstance().checkSelectedDimrelation(ids, this.getModelId(),getBusinessmodelIdLong());
                    this.getModel().setValue("dimrelationinfo2", ids.toArray(new Long[0]));
                }
                break;
        }
    }

    /**
     * 获取体系id
     */
    @Override
    public Long getModelId(){
        // Reads the id of the selected "model" base data and falls back to 0 when none is set.
        Long modelId = (Long) getValue("model", "id");
        if (modelId == null) {
            return 0L;
        }

        return modelId;
    }

    public String getBizModelKey() {
        return "dataset";
    }

    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        // The relation-enable field is hidden once the base class has set its default fields.
        this.getView().setVisible(false,"isrelation");
    }
}
