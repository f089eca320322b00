// Stand-in for the host platform: a page's cache, kept in this process.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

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
