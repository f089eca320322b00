package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;

/** Models (epm_model). */
public class ModelUtils {

    public static DynamicObject getModel(Long modelId) {
        return QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype,periodclassify",
                new QFilter("id", "=", modelId).toArray());
    }

    /** How finely the model's budget periods go (its period classification), or null. */
    public static String getDetailedPeriod(Long modelId) {
        DynamicObject model = getModel(modelId);
        return model == null ? null : model.getString("periodclassify");
    }

    /** The model as budget control sees it; null when there is none. */
    public static BizModel getBizModel(Long modelId) {
        DynamicObject model = getModel(modelId);
        return model == null ? null : new BizModel(model);
    }
}
