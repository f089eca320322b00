package kd.epm.eb.ebBusiness.template.multilang.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Keeps the texts of the templates' column titles in each language (eb_templatetitle_lang: model, template, ...).
 */
public class TemplateTitleBusinessService {
    static final String ENTITY = "eb_templatetitle_lang";

    private static final TemplateTitleBusinessService INSTANCE = new TemplateTitleBusinessService();

    public static TemplateTitleBusinessService getInstance() {
        return INSTANCE;
    }

    /** Deletes the texts of the templates. */
    public void deleteCollection(Long modelId, List<Long> templateIds) {
        if (templateIds != null && !templateIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("model", "=", modelId).and("template", "in", templateIds).toArray());
        }
    }
}
