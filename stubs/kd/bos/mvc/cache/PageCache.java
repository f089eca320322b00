// Stand-in for the host platform: a page's cache, kept in this process. A cache made on a page id
// shares the values of that page, kept in the shared region form-pagecache as the host keeps them.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values;

    public PageCache() {
        values = new LinkedHashMap<>();
    }

    /** The cache of the page with this id: as on the host, it lives in the shared cache region, for every cache made on the id. */
    public PageCache(String pageId) {
        values = CacheFactory.pageCache(pageId);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> values) {
        values.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public void removeBigObject(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}
