package kd.epm.eb.common.helper.template;

import kd.epm.eb.common.f7.MemberCondition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.template.style.AlignAndFontPojo;
import kd.epm.eb.common.template.style.CellPojo;
import kd.epm.eb.common.template.style.ColumnPojo;
import kd.epm.eb.common.template.style.RowPojo;
import kd.epm.eb.common.template.style.SetFilterDimensionPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;

/**
 * Template style schemes (eb_templatestyle: model, number, name, isdefault, rowjson, coljson,
 * celjson: the row, column and cell styles as JSON) and the read-only rows and columns of templates
 * (eb_colreadonlysetting: template, model, partnumber, isrow, readonlyinfo: the members by
 * dimension as JSON).
 */
public class TemplateProcessHelper {

    /** Default font size of template cells. */
    private static final int DEFAULT_FONT_SIZE = 12;
    private static final String STYLE_ENTITY = "eb_templatestyle";
    private static final String STYLE_FIELDS = "id,model,name,number,isdefault,rowjson,coljson,celjson";
    private static final String READONLY_ENTITY = "eb_colreadonlysetting";

    /** The parts of a style scheme the style panel edits: rows, columns and cells. */
    private static final String[] STYLE_PARTS = {"row", "col", "cel"};
    /** The style panel's groups of buttons and their options: font (bold, italic, underline), horizontal and vertical alignment. */
    private static final Map<String, List<String>> ALIGN_AND_FONT;

    static {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        groups.put("font", Arrays.asList("b", "i", "u"));
        groups.put("hori", Arrays.asList("left", "mid", "right"));
        groups.put("vert", Arrays.asList("top", "mid", "below"));
        ALIGN_AND_FONT = Collections.unmodifiableMap(groups);
    }

    /**
     * The keys of the style panel's buttons, "part_group_option" (e.g. "row_hori_left"), with
     * "part_font_unset" that clears a part's font.
     */
    public static List<String> getClickKeyStingList() {
        List<String> keys = new ArrayList<>();
        for (String part : STYLE_PARTS) {
            ALIGN_AND_FONT.forEach((group, options) -> options.forEach(option -> keys.add(part + "_" + group + "_" + option)));
            keys.add(part + "_font_unset");
        }
        return keys;
    }

    /** The style panel's groups of buttons and their options. */
    public Map<String, List<String>> getAlignAndFontKeyMap() {
        return ALIGN_AND_FONT;
    }

    /** The field that holds whether a button of the style panel is on, its click key too ("part_group_option"). */
    public String getBtnKeyString(String part, String group, String option) {
        return part + "_" + group + "_" + option;
    }

    /** The icon of a button of the style panel ("icon_part_group_option"). */
    public String getFlexIconKeyString(String part, String group, String option) {
        return "icon_" + part + "_" + group + "_" + option;
    }

    /** The panel around a button of the style panel ("flex_part_group_option"). */
    public String getFlexT2KeyString(String part, String group, String option) {
        return "flex_" + part + "_" + group + "_" + option;
    }

    /** The field of a part's font size ("part_fontsize"). */
    public String getFontSizeKeyString(String part) {
        return part + "_fontsize";
    }

    /**
     * Opens the choice of a template's filter dimensions (eb_setfilterdim), modal: the dimensions
     * to choose from (dimMaps, JSON of number and name) and those chosen (filterDims, JSON).
     */
    public static void open(IFormView view, SetFilterDimensionPojo pojo, CloseCallBack closeCallBack) {
        FormShowParameter parameter = dimensionChoice("eb_setfilterdim", pojo);
        parameter.setCustomParam("filterDims", SerializationUtils.toJsonString(pojo.getFilterDimensionNumberStringList()));
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Opens the choice of the dimensions a template's system period variables range over
     * (eb_setsyscurvardim), modal: the dimensions to choose from, those chosen (sysvarDims) and
     * whether the template already uses such a variable.
     */
    public static void openSysCurVarSetting(IFormView view, SetFilterDimensionPojo pojo, CloseCallBack closeCallBack, boolean hasTemplateSetSysVar) {
        FormShowParameter parameter = dimensionChoice("eb_setsyscurvardim", pojo);
        parameter.setCustomParam("sysvarDims", SerializationUtils.toJsonString(pojo.getFilterDimensionNumberStringList()));
        parameter.setCustomParam("hasTemplateSetSysVar", hasTemplateSetSysVar);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** Opens the read-only rows (isRow) or columns of a template (eb_templatereadonlysetting), modal, with the parameters given. */
    public static void openReadOnlySetting(IFormView view, CloseCallBack closeCallBack, boolean isRow, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_templatereadonlysetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        parameter.setCustomParam("isRow", isRow);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    private static FormShowParameter dimensionChoice(String formId, SetFilterDimensionPojo pojo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("dimMaps", SerializationUtils.toJsonString(pojo.getDimensionNumberNameMapList()));
        return parameter;
    }

    /** Form of a template's base information (number, name, catalog, data set, ...). */
    public static final String BASE_INFO_FORM = "eb_templatebaseinfo";

    protected TemplateProcessHelper() {
    }

    /**
     * Opens the base information of a template, modal: the pojo's parameters go to the form as
     * they are, and the pojo itself (template type, version) as JSON under its class name.
     */
    public static void open(IFormView view, OpenTemplatePojo openTemplatePojo, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BASE_INFO_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (openTemplatePojo.getCustomParamMap() != null) {
            openTemplatePojo.getCustomParamMap().forEach(parameter::setCustomParam);
        }
        parameter.setCustomParam(OpenTemplatePojo.class.getName(), SerializationUtils.toJsonString(openTemplatePojo));
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** The alignment and font of a cell without its own style: left, vertically centred, plain, size 12. */
    public static AlignAndFontPojo getDefaultAlignAndFontPojo() {
        AlignAndFontPojo pojo = new AlignAndFontPojo();
        pojo.setHorizontalString("left");
        pojo.setVerticalString("mid");
        pojo.setFontStyleStringSet(new HashSet<>());
        pojo.setFontSizeInteger(DEFAULT_FONT_SIZE);
        return pojo;
    }

    /** The style scheme (eb_templatestyle) with the id; null when there is none. */
    public static TemplateStylePojo getByIdTemplateStylePojo(Long styleId) {
        return styleId == null ? null : toPojo(QueryServiceHelper.queryOne(STYLE_ENTITY, STYLE_FIELDS, new QFilter("id", "=", styleId).toArray()));
    }

    /** The model's default style scheme; null when the model has none. */
    public static TemplateStylePojo getDefaultTemplateStylePojoByModelId(Long modelId) {
        return toPojo(QueryServiceHelper.queryOne(STYLE_ENTITY, STYLE_FIELDS,
                new QFilter("model", "=", modelId).and("isdefault", "=", Boolean.TRUE).toArray()));
    }

    /** The style scheme chosen on the template (eb_templateentity.templatestyle); null when it has none. */
    public static TemplateStylePojo getByTemplateIdTemplateStylePojo(Long templateId, Long modelId) {
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "templatestyle",
                new QFilter("id", "=", templateId).and("model", "=", modelId).toArray());
        if (template == null || template.get("templatestyle") == null) {
            return null;
        }
        long styleId = template.getLong("templatestyle");
        return styleId == 0L ? null : getByIdTemplateStylePojo(styleId);
    }

    /** The scheme of a row of eb_templatestyle, the parts it leaves empty filled with the defaults. */
    private static TemplateStylePojo toPojo(DynamicObject row) {
        if (row == null) {
            return null;
        }
        TemplateStylePojo pojo = new TemplateStylePojo();
        String json = row.getString("rowjson");
        if (json != null && !json.isEmpty()) {
            pojo.setRowPojo(JSON.parseObject(json, RowPojo.class));
        }
        json = row.getString("coljson");
        if (json != null && !json.isEmpty()) {
            pojo.setColumnPojo(JSON.parseObject(json, ColumnPojo.class));
        }
        json = row.getString("celjson");
        if (json != null && !json.isEmpty()) {
            pojo.setCellPojo(JSON.parseObject(json, CellPojo.class));
        }
        setDefaultTemplateStylePojo(pojo);
        pojo.setIdLong(row.getLong("id"));
        pojo.setNameString(row.getString("name"));
        pojo.setNumberString(row.getString("number"));
        pojo.setDefaultBoolean(row.getBoolean("isdefault"));
        return pojo;
    }

    /** Fills the parts of the scheme it leaves empty: rows and columns show names, default alignment and font. */
    public static void setDefaultTemplateStylePojo(TemplateStylePojo pojo) {
        if (pojo.getRowPojo() == null) {
            pojo.setRowPojo(new RowPojo());
        }
        if (pojo.getRowPojo().getShowNameString() == null) {
            pojo.getRowPojo().setShowNameString("0");
        }
        if (pojo.getRowPojo().getAlignAndFontPojo() == null) {
            pojo.getRowPojo().setAlignAndFontPojo(getDefaultAlignAndFontPojo());
        }
        if (pojo.getColumnPojo() == null) {
            pojo.setColumnPojo(new ColumnPojo());
        }
        if (pojo.getColumnPojo().getShowNameString() == null) {
            pojo.getColumnPojo().setShowNameString("0");
        }
        if (pojo.getColumnPojo().getAlignAndFontPojo() == null) {
            pojo.getColumnPojo().setAlignAndFontPojo(getDefaultAlignAndFontPojo());
        }
        if (pojo.getCellPojo() == null) {
            pojo.setCellPojo(new CellPojo());
        }
        if (pojo.getCellPojo().getAlignAndFontPojo() == null) {
            pojo.getCellPojo().setAlignAndFontPojo(getDefaultAlignAndFontPojo());
        }
    }

    /**
     * The style of the template: its own scheme, else the model's default, else the defaults; kept
     * in the page cache for the page's next asks.
     */
    public static TemplateStylePojo getTemplateStylePojo(IPageCache pageCache, Long templateId, Long modelId) {
        String key = "templateStylePojo_" + templateId;
        String cached = pageCache == null ? null : pageCache.get(key);
        if (cached != null) {
            return JSON.parseObject(cached, TemplateStylePojo.class);
        }
        TemplateStylePojo pojo = getByTemplateIdTemplateStylePojo(templateId, modelId);
        if (pojo == null) {
            pojo = getDefaultTemplateStylePojoByModelId(modelId);
        }
        if (pojo == null) {
            pojo = new TemplateStylePojo();
            setDefaultTemplateStylePojo(pojo);
        }
        if (pageCache != null) {
            pageCache.put(key, JSON.toJSONString(pojo));
        }
        return pojo;
    }

    /** Deletes the scheme; the templates that used it go back to the model's default. */
    public static void deleteTemplateStyle(Long styleId) {
        DynamicObject[] templates = BusinessDataServiceHelper.load("eb_templateentity", "id,templatestyle",
                new QFilter("templatestyle", "=", styleId).toArray());
        for (DynamicObject template : templates) {
            template.set("templatestyle", 0L);
        }
        if (templates.length > 0) {
            SaveServiceHelper.update(templates);
        }
        DeleteServiceHelper.delete(STYLE_ENTITY, new QFilter("id", "=", styleId).toArray());
    }

    /** Makes the scheme the default of its model (the model's other schemes stop being default). */
    public static void setDefaultTemplateStyleById(Long styleId) {
        DynamicObject style = QueryServiceHelper.queryOne(STYLE_ENTITY, "id,model", new QFilter("id", "=", styleId).toArray());
        if (style == null) {
            return;
        }
        DynamicObject[] styles = BusinessDataServiceHelper.load(STYLE_ENTITY, "id,isdefault",
                new QFilter("model", "=", style.getLong("model")).toArray());
        for (DynamicObject row : styles) {
            row.set("isdefault", styleId.equals(row.getPkValue()) || styleId.equals(row.getLong("id")));
        }
        SaveServiceHelper.update(styles);
    }

    /** The read-only settings of the template. */
    public static List<TemplateRowColReadOnlySettingPojo> queryReadOnlySettingPojoList(Long templateId) {
        List<TemplateRowColReadOnlySettingPojo> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(READONLY_ENTITY, "template,model,partnumber,isrow,readonlyinfo",
                new QFilter("template", "=", templateId).toArray())) {
            String json = row.getString("readonlyinfo");
            TemplateRowColReadOnlySettingPojo pojo = new TemplateRowColReadOnlySettingPojo();
            pojo.setTemplateId(row.getLong("template"));
            pojo.setModelId(row.getLong("model"));
            pojo.setPartNumber(row.getString("partnumber"));
            pojo.setIsRow(row.getBoolean("isrow"));
            if (json != null && !json.isEmpty()) {
                pojo.setReadOnlyInfoMap(JSON.parseObject(json,
                        new com.alibaba.fastjson.TypeReference<Map<String, List<MemberCondition>>>() {
                        }));
            }
            list.add(pojo);
        }
        return list;
    }

    public static void deleteReadOnlySettingById(Long templateId, Long modelId) {
        DeleteServiceHelper.delete(READONLY_ENTITY,
                new QFilter("template", "=", templateId).and(new QFilter("model", "=", modelId)).toArray());
    }

    /** The records of eb_colreadonlysetting of the settings, to save. */
    public static DynamicObject[] convertReadOnlySettingsToDynamicObjects(List<TemplateRowColReadOnlySettingPojo> settings) {
        DynamicObject[] rows = new DynamicObject[settings.size()];
        for (int i = 0; i < rows.length; i++) {
            TemplateRowColReadOnlySettingPojo pojo = settings.get(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(READONLY_ENTITY);
            row.set("template", pojo.getTemplateId());
            row.set("model", pojo.getModelId());
            row.set("partnumber", pojo.getPartNumber());
            row.set("isrow", pojo.getIsRow());
            row.set("readonlyinfo", JSON.toJSONString(pojo.getReadOnlyInfoMap()));
            rows[i] = row;
        }
        return rows;
    }
}
