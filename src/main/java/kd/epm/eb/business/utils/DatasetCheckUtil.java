package kd.epm.eb.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether a dataset of a model is used by templates, business rules or apply templates.
 */
public class DatasetCheckUtil {

    private DatasetCheckUtil() {
    }

    /** Whether a budget template of the model uses the dataset. */
    public static boolean checkQutoByTemplate(Long modelId, Long datasetId) {
        return used("eb_templateentity", modelId, datasetId);
    }

    /** Whether a business rule of the model uses the dataset. */
    public static boolean checkQutoByBizrule(Long modelId, Long datasetId) {
        return used("eb_bizruleset", modelId, datasetId);
    }

    /** Whether an apply (declaration) template of the model uses the dataset. */
    public static boolean checkQutoByApllyTemplate(Long modelId, Long datasetId) {
        return used("eb_applytemplate", modelId, datasetId);
    }

    private static boolean used(String entity, Long modelId, Long datasetId) {
        QFilter filter = new QFilter("model", "=", modelId).and("dataset", "=", datasetId);
        return QueryServiceHelper.exists(entity, new QFilter[]{filter});
    }
}
