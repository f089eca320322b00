package kd.epm.eb.business.template;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * Queries on templates (eb_templateentity) and their settings.
 */
public class TemplateUtils {
    static final String TEMPLATE = "eb_templateentity";
    static final String FIELDS = "id,number,name,templatetype,templatecatalog,model,dataset,sequence";

    private TemplateUtils() {
    }

    /** The number of the template's exclusive dimension (eb_setexclusive); null when it has none. */
    public static String queryExclusiveDim(Long modelId, Long templateId) {
        DynamicObject setting = QueryServiceHelper.queryOne("eb_setexclusive", "dimension.number",
                new QFilter("model", "=", modelId).and("template", "=", templateId).toArray());
        return setting == null ? null : setting.getString("dimension.number");
    }

    /** The templates that match the filters, with their layout (data). */
    public static DynamicObjectCollection queryTemplateDataByFilters(QFilter[] filters) {
        return QueryServiceHelper.query(TEMPLATE, "id,number,name,templatetype,data", filters);
    }

    /** The templates that match the builder's filters, by id and in number order. */
    public static Map<Long, DynamicObject> queryTemplate(boolean newEb, QFBuilder builder) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>(16);
        for (DynamicObject template : QueryServiceHelper.query(TEMPLATE, FIELDS, builder.toArray(), "number")) {
            result.put(template.getLong("id"), template);
        }
        return result;
    }
}
