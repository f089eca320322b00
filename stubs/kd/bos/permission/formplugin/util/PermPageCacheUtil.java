// Stand-in for the host platform: what the permission forms keep in their page cache.
package kd.bos.permission.formplugin.util;

import kd.bos.form.IPageCache;

public class PermPageCacheUtil {
    private final IPageCache pageCache;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }
}
