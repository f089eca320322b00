package kd.epm.eb.common.utils;

import kd.epm.eb.common.cache.IModelCacheHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;

/** Business models (eb_businessmodel: id, number, name, model) and what they use. */
public class BusinessModelServiceHelper {
    private static final BusinessModelServiceHelper INSTANCE = new BusinessModelServiceHelper();

    public static BusinessModelServiceHelper getInstance() {
        return INSTANCE;
    }

    public DynamicObject getBusinessModel(Long bizModelId) {
        return QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name,model", new QFilter("id", "=", bizModelId).toArray());
    }

    /** The view of each dimension in the business model (dimension number to view id). */
    public static Map<String, Long> getViewIds(Long bizModelId) {
        return getViewIds(bizModelId, true);
    }

    /** The view of each dimension in the business model; without defaults, only the views set for it. */
    public static Map<String, Long> getViewIds(Long bizModelId, boolean withDefaults) {
        DynamicObject bizModel = INSTANCE.getBusinessModel(bizModelId);
        if (bizModel == null) {
            return new HashMap<>();
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(bizModel.getLong("model"));
        if (withDefaults) {
            return cache.getViewsByBusModel(bizModelId);
        }
        Map<String, Long> views = new HashMap<>();
        cache.getViewGroupViewsByBusModel(bizModelId).forEach((dim, ids) -> {
            if (!ids.isEmpty()) {
                views.put(dim, ids.get(0));
            }
        });
        return views;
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

    /**
     * The business models of the model that see the dimension through its base view: no view of
     * the dimension set for them, or the base view itself.
     */
    public List<Long> getRefBaseViewBizModelIdsByDimId(Long modelId, Long dimensionId) {
        List<Long> ids = new ArrayList<>();
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimensionId);
        if (dimension == null) {
            return ids;
        }
        Long baseViewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
        for (Long bizModelId : getBusModelIdsByModelId(modelId)) {
            Long viewId = getViewId(bizModelId, dimension.getNumber(), modelId);
            if (viewId == null || viewId == 0L || viewId.equals(baseViewId)) {
                ids.add(bizModelId);
            }
        }
        return ids;
    }
}
