/*
 * Drives a display-settings dialog for a report query. On creation it reads a JSON ShareSettingDto
 * from the "querysetting" custom parameter and fills the form from it: metric decimal rows, a row
 * per dimension with a hide flag and default page members, the empty-row/column radio, the unit,
 * and the member display combo. Confirming rebuilds the DTO, starting from that same parameter and
 * overwriting it with the form's values, then returns it as JSON to the parent and closes. The
 * model id and the template-model JSON are kept in the page cache under "model" and
 * "TemplateModel", so later calls do not read the show parameter again.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.designer.ReportQueryDesignerHelper;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 显示设置
 */
public class ReportQueryShowSettingPlugin extends AbstractFormPlugin implements ReportQueryDesignerConstant {

    private static final String METRIC_ENTRYENTITY = "metricentryentity";
    private static final String DIM_ENTRYENTITY = "dimentryentity";
    private static final String CTRLKEY_BD_METRIC = "bd_metric";
    private static final String CTRLKEY_DECIMALNUM = "decimalnum";
    private static final String DEF_EMPTY_DISPLAY = "defemptydisplay";
    private static final String DEF_UNIT_DISPLAY = "defunitdisplay";
    /**
     * Filled lazily by getModelCacheHelper; read it through that method, since the field stays
     * null until the first call.
     */
    private IModelCacheHelper modelCacheHelper;

    /**
     * All four init steps share one DTO parsed here. initDimVisible needs the "TemplateModel"
     * custom parameter to parse to a model, because getPageDimMemValue reads it without a null
     * check.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        ShareSettingDto shareSetting = getQuerySettingFormParam();
        initMetricDisplay(shareSetting);
        initDimVisible(shareSetting);
        initEmtpyAndUnit(shareSetting);
        initMemberDisplay(shareSetting);
    }

    private void initMemberDisplay(ShareSettingDto shareSetting) {
        // The four long-name display options are offered only when the model's cached long
        // name/number display parameters are non-empty; otherwise the combo holds just the seven
        // base items.
        boolean hasLongNumberName = CollectionUtils.isNotEmpty(MemberParamsUtils.getLongNameNumDisplayParamsByCache(getModelId()));

        ComboEdit comboEdit = (ComboEdit) this.getControl("membershowtype");
        List<ComboItem> comboItems = new ArrayList<>();
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NAME.getDisplayName().loadKDString()), "show_dimname"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.SIMPLENAME.getDisplayName().loadKDString()),"btn_showsimname"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NUMBER.getDisplayName().loadKDString()), "show_dimnumber"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NAMEANDNUMBER.getDisplayName().loadKDString()), "show_dimnamenumber"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NUMBERANDNAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.NUMBERANDNAME.getBtnKey()));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.SIMNAMENUMBER.getDisplayName().loadKDString()), "btn_showsimnamenum"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NUMBERSIMNAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.NUMBERSIMNAME.getBtnKey()) );
        if(hasLongNumberName){
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNUMBER.getDisplayName().loadKDString()), "btn_showlongnumber"));
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNAME.getDisplayName().loadKDString()), "btn_showlongname"));
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNAMENUMBER.getDisplayName().loadKDString()), "btn_showlongnamenum"));
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNUMBERNAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.LONGNUMBERNAME.getBtnKey()));
        }
        Object value = null;
        // The items are set before the saved value, so a stored key can match an offered item.
        comboEdit.setComboItems(comboItems);
        // A saved display type is kept; a long-name key, when no long-name parameters exist (the
        // combo does not offer it), falls back to showing names.
        if((value = shareSetting.getMemberShowType())!=null){
            List<String> longNameNumberKeyStringList = DisplayUtils.getLongNameNumberKeyStringList();
            if(!hasLongNumberName && longNameNumberKeyStringList.contains(ObjUtils.getString(value))){
                value = "show_dimname";
            }
            this.getModel().setValue("membershowtype", value);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel");
    }

    /**
     * Only btn_confirm is handled here. The parent receives the DTO as a JSON string and must
     * deserialize it as a ShareSettingDto.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (clickKey.equals("btn_confirm")) {
            ShareSettingDto shareSettingDto = getShareSettingDto();
            this.getView().returnDataToParent(SerializationUtils.toJsonString(shareSettingDto));
            this.getView().close();
        }
    }

    private void initMetricDisplay(ShareSettingDto shareSettingDto) {
        // Existing rows are cleared first, so running the init again does not duplicate metric
        // rows.
        this.getModel().deleteEntryData("metricentryentity");
        Map<String, Integer> metricDisplayMap = shareSettingDto.getMetricDisplay();
        // An empty or null map in the DTO falls back to the "metricdisplay" custom parameter, a
        // JSON object of metric number to decimal count.
        if (MapUtils.isEmpty(metricDisplayMap)) {
            String metricDisplayStr = (String) getFormCustomParam("metricdisplay");
            if (StringUtils.isNotEmpty(metricDisplayStr)) {
                metricDisplayMap = SerializationUtils.fromJsonString(metricDisplayStr, Map.class);
            }
        }
        Long modelId = this.getModelId();
        if (IDUtils.isNotNull(modelId) && metricDisplayMap != null) {
            // Metrics are looked up by number. A number with no matching metric gets no row, and
            // loadDataFromUI rebuilds the map from rows alone, so its setting is dropped on
            // confirm.
            DynamicObjectCollection metrics = MetricUtils.getMetricsByNumber(modelId, metricDisplayMap.keySet());
            if (metrics != null && metrics.size() > 0) {
                this.getModel().batchCreateNewEntryRow("metricentryentity", metrics.size());
                // The rows are created before beginInit, and their values are set inside it as
                // initialisation. updateView then sends the filled entry to the client.
                this.getModel().beginInit();
                int i = 0;
                for (DynamicObject metric : metrics) {
                    this.getModel().setValue(CTRLKEY_BD_METRIC, metric.getLong("id"), i);
                    // The decimal count is keyed by metric number: the map {"M1": 2} gives a row
                    // whose metric is M1 and whose decimalnum is 2.
                    this.getModel().setValue(CTRLKEY_DECIMALNUM, metricDisplayMap.get(metric.getString("number")), i);
                    i++;
                }
                this.getModel().endInit();
                this.getView().updateView(METRIC_ENTRYENTITY);
            }
        }
    }

    /**
     * Returns metric number to decimal count, one entry per row. If two rows hold the same metric,
     * the later row's value wins.
     */
    private Map<String, Integer> loadDataFromUI() {
        Map<String, Integer> data = new HashMap<>(16);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(METRIC_ENTRYENTITY);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                data.put(dynamicObject.getDynamicObject(CTRLKEY_BD_METRIC).getString("number"),
                        dynamicObject.getInt(CTRLKEY_DECIMALNUM));
            }
        }
        return data;
    }


    /**
     * A flag of "1" means hide and "0" means show. For example, row "0" with column "1" selects
     * btn_showemptyrow. Any other combination, including nulls, leaves the radio at its form
     * default. The unit is written even when null.
     */
    private void initEmtpyAndUnit(ShareSettingDto shareSettingDto) {
        if (shareSettingDto != null) {
            String dataUnit = shareSettingDto.getDataUnit();
            this.getModel().setValue(DEF_UNIT_DISPLAY, dataUnit);

            String hideEmptyDataRow = shareSettingDto.getHideEmptyDataRow();
            String hideEmptyDatCol = shareSettingDto.getHideEmptyDatCol();
            if ("0".equals(hideEmptyDataRow) && "0".equals(hideEmptyDatCol)) {
                this.getModel().setValue(DEF_EMPTY_DISPLAY, "btn_showemptyall");
            } else if ("1".equals(hideEmptyDataRow) && "1".equals(hideEmptyDatCol)) {
                this.getModel().setValue(DEF_EMPTY_DISPLAY, "btn_hideemptyall");
            } else if ("0".equals(hideEmptyDataRow) && "1".equals(hideEmptyDatCol)) {
                this.getModel().setValue(DEF_EMPTY_DISPLAY, "btn_showemptyrow");
            } else if ("1".equals(hideEmptyDataRow) && "0".equals(hideEmptyDatCol)) {
                this.getModel().setValue(DEF_EMPTY_DISPLAY, "btn_showemptycol");
            }
        }
    }

    private void initDimVisible(ShareSettingDto shareSetting) {
        ITemplateModel templateModel = getTemplateModelFromShowParam();
        Map<String, List<IDimensionMember>> pageDimMemValue = getPageDimMemValue(templateModel);
        Map<String, Map<String, String>> allPointEntry = getPointEntryFromTemplateModel(templateModel);
        Map<String, String> dimVisible = new HashMap<>(16);
        if (shareSetting != null) {
            dimVisible = shareSetting.getDimVisible();
        }
        // The saved visibility map is keyed by dimension number, like the rows updateData builds.
        updateData(dimVisible, allPointEntry, pageDimMemValue);
    }

    /**
     * Rebuilds the dimension entry with one row per point entry, in the map's iteration order.
     * Each row takes its number and name from the entry, a hide flag, and for page dimensions a
     * comma-joined list of default member names. The template model is parsed again from the
     * cached JSON.
     */
    private void updateData(Map<String, String> dimDefHideMap, Map<String, Map<String, String>> allPointEntry, Map<String, List<IDimensionMember>> pageDimMemValue) {
        this.getModel().beginInit();
        this.getModel().deleteEntryData("dimentryentity");
        ITemplateModel templateModelFromShowParam = getTemplateModelFromShowParam();
        if(templateModelFromShowParam == null){
            return;
        }
        Map<String, Long> dimemsionViews = templateModelFromShowParam.getDimemsionViews();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        allPointEntry.forEach((f7Key, dimInfo) -> {
            String number = dimInfo.get("number");
            int newRow = this.getModel().createNewEntryRow(DIM_ENTRYENTITY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DIM_ENTRYENTITY, newRow);
            entryRowEntity.set("number", number);
            entryRowEntity.set("name", dimInfo.get("name"));
            List<IDimensionMember> members = pageDimMemValue.get(number);
            // A saved value decides first: "0" hides the row, and any other non-empty value shows
            // it.
            if(StringUtils.isNotEmpty(dimDefHideMap.get(number))){
                entryRowEntity.set("hide", "0".equals(dimDefHideMap.get(number)));
            }else{
                // page dimensions with a single member are hidden by default, except the entity dimension
                if(f7Key.endsWith("page") && members != null && members.size() == 1 && !"ebf7_entity_page".equals(f7Key)){
                    entryRowEntity.set("hide", true);
                }
            }
            // Member names come from the model cache in the template's view for that dimension.
            // Members not found are skipped, so members A and B, with only A cached, give defvalue
            // "A". When none is found, defvalue stays unset.
            if(f7Key.endsWith("page") && members != null){
                List<String> names = new ArrayList<>(16);
                // A dimension with no view in the template is looked up with view 0.
                Long dimView = dimemsionViews.getOrDefault(number, 0L);
                for(IDimensionMember member : members){
                    Member member1 = modelCacheHelper.getMember(number, dimView, member.getId());
                    if(member1 != null){
                        names.add(member1.getName());
                    }
                }
                if(CollectionUtils.isNotEmpty(names)){
                    entryRowEntity.set("defvalue",String.join(",",names));
                }

            }
        });
        this.getModel().endInit();
    }

    /**
     * Each call parses the parameter anew, so getShareSettingDto starts from a fresh copy of the
     * incoming settings. Without the parameter, an empty DTO is used.
     */
    private ShareSettingDto getQuerySettingFormParam() {
        String param_querySetting = (String) this.getFormCustomParam("querysetting");
        if (param_querySetting != null) {
            return SerializationUtils.fromJsonString(param_querySetting, ShareSettingDto.class);
        }
        return new ShareSettingDto();
    }

    /**
     * Maps each page dimension's number to its selected members. If two entries share a number,
     * the later one overwrites the earlier.
     */
    private Map<String, List<IDimensionMember>> getPageDimMemValue(ITemplateModel templateModel) {
        Map<String, List<IDimensionMember>> pageDimMemValue = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        if (pagemembentry.size() > 0) {
            for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
                IDimension dimension = pageDimensionEntry.getDimension();
                List<IDimensionMember> members = pageDimensionEntry.getMembers();
                pageDimMemValue.put(dimension.getNumber(), members);
            }

        }
        return pageDimMemValue;
    }


    /**
     * The result is keyed by f7 key, and each value holds the "number" and "name" entries that
     * updateData reads. The dataset id from the custom parameters is passed along.
     */
    private Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel) {
        ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
        return instance.getPointEntryFromTemplateModel(templateModel, getDataSetId());
    }

    /**
     * One helper per plugin instance, obtained for the model id on first use and reused after
     * that.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (this.modelCacheHelper == null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return this.modelCacheHelper;
    }


    /**
     * The show parameter's "model" value is stored as a string in the page cache and converted to
     * Long on every call.
     */
    @Override
    public Long getModelId() {
        String modelId = this.getCache("model");
        if (modelId == null) {
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.setCache("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }


    /**
     * Only the JSON string is cached, so each call returns a newly parsed model.
     */
    private ITemplateModel getTemplateModelFromShowParam() {
        String customParam = this.getCache("TemplateModel");
        if (customParam == null) {
            customParam = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            this.setCache("TemplateModel", customParam);
        }
        return TemplateModelJSONUtil.parseITemplateModel(customParam);
    }


    private void setCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    private String getCache(String key) {
        return this.getPageCache().get(key);
    }

    /**
     * Fields this form does not edit keep their incoming values. The metric display map is
     * replaced, and the member show type changes only when the combo has a value.
     */
    private ShareSettingDto getShareSettingDto() {
        ShareSettingDto shareSettingDto = getQuerySettingFormParam();
        Map<String, String> dimVisible = shareSettingDto.getDimVisible();
        Object membershowtype = this.getModel().getValue("membershowtype");
        if(membershowtype != null){
            shareSettingDto.setMemberShowType((String) membershowtype);
        }
        // The visibility map is cleared and refilled from the rows and is never passed back
        // through a setter. Dimensions that have no row therefore lose their saved entry.
        dimVisible.clear();
        shareSettingDto.setMetricDisplay(loadDataFromUI());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DIM_ENTRYENTITY);
        for (DynamicObject object : entryEntity) {
            String number = object.getString("number");
            boolean hide = object.getBoolean("hide");
            // "0" marks a hidden dimension, "1" a visible one
            dimVisible.put(number, hide ? "0" : "1");
        }
        shareSettingDto.setDataUnit((String) this.getModel().getValue(DEF_UNIT_DISPLAY));
        // This mirrors initEmtpyAndUnit and also accepts btn_hideemptyrow and btn_hideemptycol as
        // other keys for the two mixed cases. An unrecognised key leaves the incoming flags
        // unchanged.
        String emptyDisplay = (String) this.getModel().getValue(DEF_EMPTY_DISPLAY);
        if (emptyDisplay.equals("btn_showemptyall")) {
            shareSettingDto.setHideEmptyDataRow("0");
            shareSettingDto.setHideEmptyDatCol("0");
        } else if (emptyDisplay.equals("btn_hideemptyall")) {
            shareSettingDto.setHideEmptyDatCol("1");
            shareSettingDto.setHideEmptyDataRow("1");
        } else if (emptyDisplay.equals("btn_showemptycol") || emptyDisplay.equals("btn_hideemptyrow")) {
            shareSettingDto.setHideEmptyDataRow("1");
            shareSettingDto.setHideEmptyDatCol("0");
        } else if (emptyDisplay.equals("btn_showemptyrow") || emptyDisplay.equals("btn_hideemptycol")) {
            shareSettingDto.setHideEmptyDataRow("0");
            shareSettingDto.setHideEmptyDatCol("1");
        }
        return shareSettingDto;
    }

    /**
     * The "dataset" custom parameter is cast straight to Long.
     */
    private Long getDataSetId(){
        return (Long)this.getFormCustomParam("dataset");
    }

}
