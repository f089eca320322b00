/*
 * Drives a dialog where the user sets cell style options for each metric a budget template uses,
 * then hands the result back to the calling form. On new data, loadData fills the display-setting
 * combo, queries the metric members the template references, and builds one grid row per metric.
 * Each row starts from type-based defaults, which any MetricCellStyleInfo already saved on the
 * template model then overrides. afterBindData and propertyChanged lock the cells a row's data
 * type cannot use and keep the unit column in step with the report-unit choice. On confirm, click
 * turns the rows back into MetricCellStyleInfo objects and returns a Base64-serialized map to the
 * parent view before closing. The template model is resolved once and kept in a field that
 * loadData's helpers share.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

import org.apache.commons.collections4.CollectionUtils;

public class BgMetricStyleSettingPlugin  extends AbstractFormPlugin {
    /**
     * Key under which the template JSON is looked up, first in the parent page cache and then in
     * the form's custom parameters.
     */
    private static final String TEMPLATE_MODEL = "TemplateModel";
    /**
     * Filled lazily by getTemplateModel and reused afterwards, so the template JSON is parsed at
     * most once per form instance.
     */
    private ITemplateModel templateModel;

    private static final String ENTRYENTITY = "entryentity";
    private static final String CTRLKEY_DECIMALNUM = "decimalnum";
    private static final String CTRLKEY_COMBO_USERPTUNIT = "combo_userptunit";
    private static final String CTRLKEY_COMBO_UNIT = "combo_unit";
    private static final String CTRLKEY_COMBO_MUSTINPUT = "combo_mustinput";
    /**
     * Codes stored in the yes/no combo columns; booleanToCombValue and combValueToBoolean convert
     * between these codes and booleans.
     */
    private static final String YES = "1";
    private static final String NO = "2";
    /**
     * Default unit code given to non-monetary rows and restored whenever report unit is switched
     * off.
     */
    private static final String UNIT0 = "unit0";
    private static final String UNIT2 = "unit2";
    private static final String UNIT3 = "unit3";
    private static final String UNIT4 = "unit4";
    private static final String UNIT6 = "unit6";
    private static final String UNIT8 = "unit8";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows are built here, before binding, so that afterBindData can lock cells row by row.
        loadData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm key has a branch in click; the cancel key matches none of its branches.
        this.addClickListeners("btn_confirm", "btn_cancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (clickKey.equals("btn_confirm")) {
            Map<String, Object> map = new HashMap<>(16);
            // The combo holds its index as a string, so it is parsed to an int; when no value is
            // chosen the key is left out of the map entirely.
            Object defaultShowSetting = this.getModel().getValue("defaultshowsetting");
            if (defaultShowSetting != null) {
                map.put("defaultShowSetting", Integer.parseInt(defaultShowSetting.toString()));
            }

            DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
            if (entryentity != null) {
                List<MetricCellStyleInfo> metricCellStyleInfos = new ArrayList<>(16);
                // Each grid row becomes one MetricCellStyleInfo, keeping the row order that
                // loadData gave (sorted by data type).
                for (DynamicObject o : entryentity) {
                    MetricCellStyleInfo metricCellStyleInfo = new MetricCellStyleInfo();
                    metricCellStyleInfo.setMetricNumber(o.getString("number"));
                    metricCellStyleInfo.setDatatype(o.getInt("datatype"));
                    // Rows whose type does not support decimals carry a null decimal count here,
                    // because loadData clears it for them.
                    String fm = MetricUtils.decimal2FormatStr((Integer) o.get(CTRLKEY_DECIMALNUM));
                    if (MetricDataTypeEnum.RATE.getIndex().equals(o.getString("datatype"))) {
                        //百分数默认加%
                        fm = fm + "%";
                    }
                    metricCellStyleInfo.setFm(fm);
                    // Only the code "1" maps to true, so a report-unit combo that loadData left
                    // null, as it does for types other than rate without unit support, is returned
                    // as false.
                    metricCellStyleInfo.setUseRptunit(combValueToBoolean(o.getString(CTRLKEY_COMBO_USERPTUNIT)));
                    metricCellStyleInfo.setUnit(o.getString(CTRLKEY_COMBO_UNIT));
                    metricCellStyleInfo.setMustInput(combValueToBoolean(o.getString(CTRLKEY_COMBO_MUSTINPUT)));
                    metricCellStyleInfos.add(metricCellStyleInfo);
                }
                map.put("metricCellStyleInfos", metricCellStyleInfos);
            }

            // The parent receives a single Base64 string holding the "defaultShowSetting" and
            // "metricCellStyleInfos" entries.
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(map));
            this.getView().close();
        }
    }


    private void loadData() {
        // The model id feeds both the long-name check and the metric query filter below.
        Long modelId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        ComboEdit comboEdit = (ComboEdit)this.getControl("defaultshowsetting");
        // 是否有长名
        boolean hasLongNumberName = CollectionUtils.isNotEmpty(MemberParamsUtils.getLongNameNumDisplayParamsByCache(modelId));

        // Capacity 11 covers the seven basic display types plus the four long-name types.
        List<ComboItem> comboItems = new ArrayList<>(11);
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.NAME.getIndex() + ""));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.SIMPLENAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.SIMPLENAME.getIndex() + ""));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NUMBER.getDisplayName().loadKDString()), MemberDisplayTypeEnum.NUMBER.getIndex() + ""));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NAMEANDNUMBER.getDisplayName().loadKDString()), MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() + ""));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NUMBERANDNAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.NUMBERANDNAME.getIndex() + ""));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.SIMNAMENUMBER.getDisplayName().loadKDString()), MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() + ""));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NUMBERSIMNAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex() + ""));
        // Long-name options appear only when the model has cached long-name display parameters;
        // otherwise the combo offers just the seven basic types.
        if (hasLongNumberName) {
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.LONGNAME.getIndex() + ""));
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNUMBER.getDisplayName().loadKDString()), MemberDisplayTypeEnum.LONGNUMBER.getIndex() + ""));
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNAMENUMBER.getDisplayName().loadKDString()), MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() + ""));
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNUMBERNAME.getDisplayName().loadKDString()), MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex() + ""));
        }
        comboEdit.setComboItems(comboItems);
        String needShowDefaultShowSetting = (String) this.getFormCustomParam("needShowDefaultShowSetting");
        // Only the exact text "false" hides the panel; a missing parameter or any other value
        // leaves it visible.
        if (StringUtils.isNotEmpty(needShowDefaultShowSetting) && "false".equals(needShowDefaultShowSetting)) {
            this.getView().setVisible(false, new String[]{"advconap21"});
        }

        this.getModel().setValue("defaultshowsetting", this.getView().getFormShowParameter().getCustomParam("defaultshowsetting"));
        QFilter qf1 = new QFilter("model", "=", modelId);
        // Leaves out the member whose number equals the metric dimension's own number.
        QFilter qf2 = new QFilter("number","!=", SysDimensionEnum.Metric.getNumber());
        // The id set is empty when the template has no model or quotes no metric members.
        QFilter qf3 = new QFilter("id", "in", getTemplateMetricMemIds(getTemplateModel()));
        DynamicObjectCollection eb_metric = QueryServiceHelper.query("epm_metricmembertree",
                "id,name,number,datatype,decimalnum", new QFilter[]{qf1,qf2,qf3} ,"datatype");
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
        // Existing rows are cleared so the grid is rebuilt solely from the query result.
        getModel().deleteEntryData(ENTRYENTITY);
        if (eb_metric != null) {
            Map<String, MetricCellStyleInfo> map = getMetricStyleMap();
            for (DynamicObject o : eb_metric) {
                String dataType = o.getString("datatype");
                // Each new row uses the metric member's id as its primary key.
                DynamicObject dynamicObject = new DynamicObject(entryentity.getDynamicObjectType(), o.get("id"));
                dynamicObject.set("number",o.getString("number"));
                dynamicObject.set("name",o.getString("name"));
                dynamicObject.set("datatype",dataType);
                dynamicObject.set("combo_mustinput",NO);//默认不必填

                if (!isSupportDecimal(dataType)) {
                    dynamicObject.set(CTRLKEY_DECIMALNUM, null);
                } else {
                    dynamicObject.set(CTRLKEY_DECIMALNUM,o.getString(CTRLKEY_DECIMALNUM));
                }

                // Type defaults: rate gets report unit "2" and no unit; other types lacking unit
                // support get neither; currency gets report unit "1"; non-monetary gets "2" with
                // the default unit. For example, a non-monetary metric starts as ("2", unit0).
                if (!isSupportUnit(dataType)) {
                    if (MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
                        dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, NO);
                    } else {
                        dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, null);
                    }
                    dynamicObject.set(CTRLKEY_COMBO_UNIT, null);
                } else if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)) {
                    dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, YES);
                } else {
                    dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, NO);
                    dynamicObject.set(CTRLKEY_COMBO_UNIT, UNIT0);
                }

                // Saved styles are matched by metric number, and only their non-null fields
                // override the defaults; a saved format string is turned back into a decimal
                // count, and only for types that support decimals.
                MetricCellStyleInfo metricCellStyleInfo = map.get(o.getString("number"));
                if (metricCellStyleInfo != null) {
                    if (metricCellStyleInfo.getFm() != null && isSupportDecimal(dataType)) {
                        dynamicObject.set(CTRLKEY_DECIMALNUM, MetricUtils.formatStr2Decimal(metricCellStyleInfo.getFm()));
                    }

                    if (metricCellStyleInfo.getUseRptunit() != null) {
                        dynamicObject.set(CTRLKEY_COMBO_USERPTUNIT, booleanToCombValue(metricCellStyleInfo.getUseRptunit()));
                    }

                    if (metricCellStyleInfo.getUnit() != null) {
                        dynamicObject.set(CTRLKEY_COMBO_UNIT, metricCellStyleInfo.getUnit());
                    }

                    if (metricCellStyleInfo.getMustInput() != null) {
                        dynamicObject.set(CTRLKEY_COMBO_MUSTINPUT, booleanToCombValue(metricCellStyleInfo.getMustInput()));
                    }
                }

                // Applied last so that report unit "1" always leaves the unit empty, even when a
                // saved style stored a unit.
                if (YES.equals(dynamicObject.getString(CTRLKEY_COMBO_USERPTUNIT))) {
                    dynamicObject.set(CTRLKEY_COMBO_UNIT, null);
                }
                entryentity.add(dynamicObject);
            }
        }
    }

    /**
     * 获取模板引用的度量维度成员ID
     */
    private Set<Long> getTemplateMetricMemIds(ITemplateModel templateModel){
        if(templateModel == null){
            return Collections.emptySet();
        }

        Map<String,Collection<Member>> quoteMembersWithScope = templateModel.retrieveQuoteMembersWithScope();
        if(quoteMembersWithScope==null || !quoteMembersWithScope.containsKey(SysDimensionEnum.Metric.getNumber())){
            return Collections.emptySet();
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());

        // Quoted members are reduced to a set of numbers, so duplicates collapse, and resolved
        // through the model cache of the template's own model.
        List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMembers(SysDimensionEnum.Metric.getNumber(),
                (Long)null, quoteMembersWithScope.get(SysDimensionEnum.Metric.getNumber()).stream().map(Member::getNumber).collect(Collectors.toSet()));
        if(CollectionUtils.isNotEmpty(members)){
            return members.stream().map(BaseCache::getId).collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    /**
     * Builds a number-to-style lookup from the template; if two styles share a metric number, the
     * later one in the list wins.
     */
    private Map<String, MetricCellStyleInfo> getMetricStyleMap() {
        Map<String, MetricCellStyleInfo> map = new HashMap<>(16);
         // Stores the resolved model in the shared field as a side effect; getTemplateModel
         // already caches it, so the value is unchanged.
         this.templateModel = getTemplateModel();
        if (templateModel != null) {
            List<MetricCellStyleInfo> metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
            if (metricCellStyleInfos != null) {
                for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
                    map.put(metricCellStyleInfo.getMetricNumber(), metricCellStyleInfo);
                }
            }
        }
        return map;
    }

    /**
     * Resolution order is the parent page cache, then the form's custom parameter, then an empty
     * FixTemplateModel, so after the first call the field is never null.
     */
    private ITemplateModel getTemplateModel() {
        if (this.templateModel != null) {
            return templateModel;
        }
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        }
        return templateModel;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
        if(entryentity != null){
            for(int i = 0; i < entryentity.size(); i++){
                DynamicObject dynamicObject = entryentity.get(i);
                if(dynamicObject != null){
                    String dataType = dynamicObject.getString("datatype");
                    // As a result, must-input can be edited only for rows whose type is none of
                    // currency, non-monetary or rate.
                    if(!isSupportDecimal(dataType)){//不支持小数位的度量，不可设置小数位
                        this.getView().setEnable(false,i,new String[]{CTRLKEY_DECIMALNUM});
                    }else{
                        //有小数位的字段，暂不支持设置必填
                        this.getView().setEnable(false,i,new String[]{CTRLKEY_COMBO_MUSTINPUT});
                    }

                    // Rate rows fall under this rule too, so their report-unit value of "2" from
                    // loadData cannot be changed by the user.
                    if(!isSupportUnit(dataType)){//非金额和非数值类型度量，不可设置使用报表单位和单位
                        this.getView().setEnable(false,i,new String[]{CTRLKEY_COMBO_USERPTUNIT,CTRLKEY_COMBO_UNIT});
                    }
                    if(YES.equals(dynamicObject.getString(CTRLKEY_COMBO_USERPTUNIT))){//使用报表单位，单位不可设置
                        this.getView().setEnable(false,i,new String[]{CTRLKEY_COMBO_UNIT});
                    }
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName){
            case CTRLKEY_COMBO_USERPTUNIT:
                // Switching report unit to "1" locks and clears the unit. Any other value unlocks
                // it and resets it to the default unit, dropping the unit chosen before. For
                // example, switching back to "2" on a row that had unit4 leaves unit0.
                boolean isYes = YES.equals(newValue);
                this.getView().setEnable(!isYes,rowIndex,new String[]{CTRLKEY_COMBO_UNIT});
                getModel().setValue(CTRLKEY_COMBO_UNIT,isYes?null:UNIT0,rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Only currency and non-monetary metrics carry units; datatype values are compared as strings
     * against each enum's index.
     */
    private boolean isSupportUnit(String dataType){
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType);
    }

    /**
     * Same as isSupportUnit plus rate, which is why rate rows keep a decimal count but no unit.
     */
    private boolean isSupportDecimal(String dataType){
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)||MetricDataTypeEnum.RATE.getIndex().equals(dataType);
    }

    /**
     * A null input yields null, which leaves the combo empty; loadData only calls this with
     * non-null values.
     */
    private String booleanToCombValue(Boolean value){
        if(value != null){
            return value ? YES : NO;
        }
        return null;
    }

    /**
     * Maps the combo codes "1" and "2" back to a boolean. An empty value is false.
     */
    private boolean combValueToBoolean(String value){
        return YES.equals(value);
    }


}
