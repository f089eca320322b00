// Stand-in for the host platform: hands out the platform's caches, all kept in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };

    private final TempFileCache tempFileCache = new RunFolderTempFileCache();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemorySessionlessCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    /** The host keeps a page's cache in the shared region "form-pagecache", under "<account>.pagecache.<page id>": its values. */
    public static Map<String, String> pageCache(String pageId) {
        return ((MemorySessionlessCache) COMMON.getDistributeSessionlessCache("form-pagecache"))
                .map(kd.bos.entity.cache.CacheKeyUtil.getAcctId() + ".pagecache." + pageId);
    }

    /** The launcher's hook: forgets every shared cache region and the current thread's cache (a run starts clean). */
    public static void clearAll() {
        COMMON.regions.clear();
        ThreadCache.clear();
    }
}
