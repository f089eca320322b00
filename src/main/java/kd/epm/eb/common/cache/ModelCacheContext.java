package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/** The cache of models in the process: each model is loaded from the data store once, until removed. */
public class ModelCacheContext {
    private static final Map<Long, IModelCacheHelper> CACHE = new ConcurrentHashMap<>();

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return getOrCreate(modelId, false);
    }

    /** The model's cache; with reload, loaded anew from the data store. */
    public static IModelCacheHelper getOrCreate(Long modelId, boolean reload) {
        long id = modelId == null ? 0L : modelId;
        if (reload) {
            CACHE.remove(id);
        }
        return CACHE.computeIfAbsent(id, ModelCacheHelper::load);
    }

    public static void removeModel(Long modelId) {
        if (modelId != null) {
            CACHE.remove(modelId);
        }
    }

    /** Drops every cached model, e.g. when a page closes. */
    public static void remove() {
        CACHE.clear();
    }
}
