package kd.epm.eb.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The versions of the cube structures of the models in the process (per model, dimension and data
 * set): a change of a dimension, view or data set gives a new version and drops the model's cached
 * dimensions and properties, so that the next reader loads them from the store.
 */
public class CubeUtils {
    private static final CubeUtils INSTANCE = new CubeUtils();
    private static final Map<String, AtomicLong> VERSIONS = new ConcurrentHashMap<>();

    public static CubeUtils get() {
        return INSTANCE;
    }

    /** The dimension (its members, views) changed. */
    public void checkDimension(Long modelId, Long dimensionId) {
        updateDimensionVersion(modelId, dimensionId);
    }

    /** The dimensions (their members, views) changed. */
    public void checkDimension(Long modelId, Long[] dimensionIds) {
        for (Long dimensionId : dimensionIds) {
            checkDimension(modelId, dimensionId);
        }
    }

    /** The data set (its dimensions) changed. */
    public void checkDataset(Long modelId, Long datasetId) {
        bump("dataset", modelId, datasetId);
        ModelCacheContext.removeModel(modelId);
    }

    public void deleteDimension(Long modelId, Long dimensionId) {
        VERSIONS.remove(key("dimension", modelId, dimensionId));
        ModelCacheContext.removeModel(modelId);
        MemberPropCacheService.updateVersion(modelId, dimensionId);
    }

    public void deleteView(Long modelId, Long dimensionId, Long viewId) {
        VERSIONS.remove(key("view", modelId, viewId));
        updateDimensionVersion(modelId, dimensionId);
    }

    /** A preset dimension cannot be taken out of a data set. */
    public void checkDeleteDimension(Long modelId, Long datasetId, Long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "number,name", new QFilter("id", "=", dimensionId).toArray());
        if (dim != null && SysDimensionEnum.getEnumByNumber(dim.getString("number")) != null) {
            throw new KDBizException(ResManager.loadResFormat("预置维度“%1”不能从数据集中移除。", "CubeUtils_0",
                    "epm-eb-common", dim.getString("name")));
        }
    }

    /** Whether the data set has a cube structure to drop (it is a data set of the model). */
    public boolean checkDeleteDataSet(Long modelId, Long datasetId) {
        return QueryServiceHelper.exists("eb_dataset",
                new QFilter("id", "=", datasetId).and(new QFilter("model", "=", modelId)).toArray());
    }

    public void deleteDataSet(Long modelId, Long datasetId) {
        VERSIONS.remove(key("dataset", modelId, datasetId));
        ModelCacheContext.removeModel(modelId);
    }

    public static void updateDimensionVersion(Long modelId, Long dimensionId) {
        bump("dimension", modelId, dimensionId);
        ModelCacheContext.removeModel(modelId);
        MemberPropCacheService.updateVersion(modelId, dimensionId);
    }

    /** The model's whole structure changed (e.g. imported). */
    public static void updateCubeVersion(Long modelId) {
        bump("cube", modelId, 0L);
        ModelCacheContext.removeModel(modelId);
        MemberPropCacheService.rebulid(modelId);
    }

    /** Drops what is cached of the dimension's members for the model. */
    public static void clearCentralizedCache(Long modelId, Long dimensionId) {
        ModelCacheContext.removeModel(modelId);
        MemberPropCacheService.updateVersion(modelId, dimensionId);
    }

    private static long bump(String kind, Long modelId, Long id) {
        return VERSIONS.computeIfAbsent(key(kind, modelId, id), k -> new AtomicLong()).incrementAndGet();
    }

    private static String key(String kind, Long modelId, Long id) {
        return kind + ":" + modelId + ":" + id;
    }
}
