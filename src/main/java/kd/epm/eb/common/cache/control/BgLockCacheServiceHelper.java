package kd.epm.eb.common.cache.control;

import kd.epm.eb.common.utils.cache.Cache;

/** The shared cache of the data locks of a business model: dropped so that the next reader loads it again. */
public class BgLockCacheServiceHelper {
    static final String KEY = "bgLockCache_";

    public static void reloadCache(Long modelId, Long bizModelId) {
        Cache.get().remove(KEY + modelId + '_' + bizModelId);
    }
}
