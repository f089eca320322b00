package kd.epm.eb.common.cache.propertycache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/** The member property caches of the models in the process. */
public class MemberPropCacheService {
    private static final Map<Long, MemberPropCache> CACHE = new ConcurrentHashMap<>();

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHE.computeIfAbsent(modelId == null ? 0L : modelId, MemberPropCache::new);
    }

    /** Loads the model's member properties anew. */
    public static void rebulid(Long modelId) {
        CACHE.put(modelId, new MemberPropCache(modelId));
    }

    /** The properties of a dimension changed: the model's cache is loaded anew when next asked for. */
    public static void updateVersion(Long modelId, Long dimensionId) {
        CACHE.remove(modelId);
    }

    public static void remove() {
        CACHE.clear();
    }
}
