package kd.epm.eb.business.template.lang;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The texts of template cells in each language (eb_template_multilan: model, template, cell,
 * langnumber, content).
 */
public class TemplateMultiLangDao {
    public static final String ENTITY = "eb_template_multilan";
    static final String FIELDS = "id,model,template,cell,langnumber,content";

    private static final TemplateMultiLangDao INSTANCE = new TemplateMultiLangDao();

    public static TemplateMultiLangDao getInstance() {
        return INSTANCE;
    }

    static QFilter ofTemplate(long modelId, long templateId) {
        return new QFilter("model", "=", modelId).and("template", "=", templateId);
    }

    /** The texts of the template in the language; in every language when it is null. */
    public DynamicObjectCollection queryByLang(long modelId, long templateId, String langNumber) {
        QFilter filter = ofTemplate(modelId, templateId);
        if (langNumber != null) {
            filter.and("langnumber", "=", langNumber);
        }
        return QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "cell");
    }

    /** The texts of one cell of the template. */
    public DynamicObjectCollection queryByCell(long modelId, long templateId, String cell) {
        return QueryServiceHelper.query(ENTITY, FIELDS, ofTemplate(modelId, templateId).and("cell", "=", cell).toArray());
    }

    /** Whether the template has texts in other languages. */
    public boolean exists(long modelId, long templateId) {
        return QueryServiceHelper.exists(ENTITY, ofTemplate(modelId, templateId).toArray());
    }

    public void deleteByTemplate(Long modelId, List<Long> templateIds) {
        if (templateIds != null && !templateIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("model", "=", modelId).and("template", "in", templateIds).toArray());
        }
    }
}
