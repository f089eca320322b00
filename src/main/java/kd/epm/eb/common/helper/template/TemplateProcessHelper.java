package kd.epm.eb.common.helper.template;

import java.util.HashSet;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.template.style.TemplateStylePojo;

import kd.epm.eb.common.template.style.AlignAndFontPojo;

/** Template style helpers. */
public final class TemplateProcessHelper {

    /** Default font size of template cells. */
    private static final int DEFAULT_FONT_SIZE = 12;
    private static final String STYLE_ENTITY = "eb_templatestyle";
    private static final String STYLE_FIELDS = "id,name,number,isdefault,stylejson";

    private TemplateProcessHelper() {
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

    /** The scheme of a row of eb_templatestyle: its row, column and cell styles are kept as JSON in stylejson. */
    private static TemplateStylePojo toPojo(DynamicObject row) {
        if (row == null) {
            return null;
        }
        String json = row.getString("stylejson");
        TemplateStylePojo pojo = json == null || json.isEmpty() ? new TemplateStylePojo() : JSON.parseObject(json, TemplateStylePojo.class);
        pojo.setIdLong(row.getLong("id"));
        pojo.setNameString(row.getString("name"));
        pojo.setNumberString(row.getString("number"));
        pojo.setDefaultBoolean(row.getBoolean("isdefault"));
        return pojo;
    }
}
