package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the data locks of each business model in process (BgmdDataLockService reads them). */
public class BgmdDataLockCacheHelper {
    static final Map<String, IBgmdDataLockCache> CACHE = new ConcurrentHashMap<>();

    static String key(Long modelId, Long bizModelId) {
        return modelId + "_" + bizModelId;
    }

    /** Forgets the business model's data locks, after they changed; the next check reads them again. */
    public static void clearDataLock(Long modelId, Long bizModelId) {
        CACHE.remove(key(modelId, bizModelId));
    }
}
