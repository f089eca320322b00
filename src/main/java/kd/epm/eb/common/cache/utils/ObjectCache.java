package kd.epm.eb.common.cache.utils;

import java.util.HashMap;
import java.util.Map;

/** Keeps one instance of equal values (ids, texts) so that many rows share them. */
public class ObjectCache {
    private static final ThreadLocal<ObjectCache> CURRENT = ThreadLocal.withInitial(ObjectCache::new);

    private final Map<Object, Object> values = new HashMap<>();

    /** The cache of the current thread. */
    public static ObjectCache get() {
        return CURRENT.get();
    }

    /** The kept instance equal to the value; the value itself the first time. */
    @SuppressWarnings("unchecked")
    public <T> T valueOf(T value) {
        if (value == null) {
            return null;
        }
        return (T) values.computeIfAbsent(value, v -> v);
    }
}
