package kd.epm.eb.ebBusiness.template.multilang.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Keeps the texts of the templates' formula settings in each language (eb_templateformula_lang: model, template, ...).
 */
public class TemplateFormulaSettingBusinessService {
    static final String ENTITY = "eb_templateformula_lang";

    private static final TemplateFormulaSettingBusinessService INSTANCE = new TemplateFormulaSettingBusinessService();

    public static TemplateFormulaSettingBusinessService getInstance() {
        return INSTANCE;
    }

    /** Deletes the texts of the templates. */
    public void deleteCollection(Long modelId, List<Long> templateIds) {
        if (templateIds != null && !templateIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("model", "=", modelId).and("template", "in", templateIds).toArray());
        }
    }
}
