package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Business models (eb_businessmodel: id, number, name, model) and what they use. */
public class BusinessModelServiceHelper {
    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    public List<Long> getBusModelIdsByModelId(Long modelId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public List<Long> queryDataSetIds(Long bizModelId) {
        return DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelId);
    }

    /** The view of the dimension in the business model (0 when none is set). */
    public Long getViewId(Long bizModelId, String dimNumber, Long modelId) {
        return ModelCacheContext.getOrCreate(modelId).getViewByBusModelAndDimNumber(bizModelId, dimNumber);
    }
}
