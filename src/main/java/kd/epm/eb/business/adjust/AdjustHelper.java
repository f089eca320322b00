package kd.epm.eb.business.adjust;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Helpers of budget adjustment bills: the dimensions and views their rows use.
 */
public class AdjustHelper {
    /** The internal company member meaning "no internal company". */
    static final String IC_NONE = "ICNone";

    private AdjustHelper() {
    }

    /** The data set of an account; 0 when it has none. */
    public static Long getDatasetId(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset",
                new QFilter("id", "=", accountId).toArray());
        return account == null ? 0L : account.getLong("dataset");
    }

    /**
     * The view a business model shows the dimension in: the default view of the dimension's view
     * group in the business model (eb_businessmodel.viewentry); 0 for the dimension itself.
     */
    public static Long getDimDefaultViewId(Long modelId, Long bizModelId, String dimNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "viewentry.viewgroup.defaultview.id",
                new QFilter("model", "=", modelId).and("id", "=", bizModelId)
                        .and("viewentry.dimension.number", "=", dimNumber).toArray());
        return row == null ? 0L : row.getLong("viewentry.viewgroup.defaultview.id");
    }

    /** The view the business model shows organizations in. */
    public static Long getDefaultOrgViewId(Long modelId, Long bizModelId) {
        return getDimDefaultViewId(modelId, bizModelId, SysDimensionEnum.Entity.getNumber());
    }

    /** The user-defined dimensions of the model, by number. */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        for (Dimension dimension : cache.getDimensionList()) {
            if (!dimension.isPreset()) {
                result.put(dimension.getNumber(), dimension);
            }
        }
        return result;
    }

    /** The user-defined dimensions the business model uses, by number. */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        for (Dimension dimension : cache.getDimensionListByBusModel(bizModelId)) {
            if (!dimension.isPreset()) {
                result.put(dimension.getNumber(), dimension);
            }
        }
        return result;
    }

    /** Those of the given user-defined dimensions that the data set has. */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDims) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        if (customDims == null) {
            return result;
        }
        Map<String, Dimension> ofDataset = ModelCacheContext.getOrCreate(modelId).getDimensionMap(datasetId);
        for (Map.Entry<String, Dimension> entry : customDims.entrySet()) {
            if (ofDataset.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** Whether the internal company text names any member but ICNone. */
    public static boolean hasNotICNone(String internalCompany) {
        if (internalCompany == null || internalCompany.trim().isEmpty()) {
            return false;
        }
        for (String number : internalCompany.split("[,;]")) {
            if (!number.trim().isEmpty() && !IC_NONE.equals(number.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the data set has the internal company dimension. */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        return ModelCacheContext.getOrCreate(modelId).getDimensionMap(datasetId)
                .containsKey(SysDimensionEnum.InternalCompany.getNumber());
    }

    /** isHasInternalCompany, remembered per data set in the map. */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId, Map<Long, Boolean> known) {
        return known.computeIfAbsent(datasetId, id -> isHasInternalCompany(modelId, id));
    }
}
