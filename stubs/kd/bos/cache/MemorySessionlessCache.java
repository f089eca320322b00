// Stand-in for the host platform: a shared cache kept in this process (the pages' caches live in one).
package kd.bos.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MemorySessionlessCache implements DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public String get(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String key) {
        Object value = values.get(key);
        return value instanceof Map ? new LinkedHashMap<>((Map<String, String>) value) : new LinkedHashMap<>();
    }

    /** The map kept under the key (a new one when none is). */
    @SuppressWarnings("unchecked")
    Map<String, String> map(String key) {
        return (Map<String, String>) values.computeIfAbsent(key, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public String[] getList(String key) {
        Object value = values.get(key);
        return value instanceof List ? ((List<String>) value).toArray(new String[0]) : new String[0];
    }
}
