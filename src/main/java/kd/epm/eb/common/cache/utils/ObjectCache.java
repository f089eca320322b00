package kd.epm.eb.common.cache.utils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Keeps one instance of equal values (ids, texts) so that many rows share them. */
public class ObjectCache {
    private static final ThreadLocal<ObjectCache> CURRENT = ThreadLocal.withInitial(ObjectCache::new);

    private final Map<Object, WeakReference<Object>> values = new WeakHashMap<>();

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
        WeakReference<Object> ref = values.get(value);
        Object kept = ref == null ? null : ref.get();
        if (kept == null) {
            values.put(value, new WeakReference<>(value));
            return value;
        }
        return (T) kept;
    }
}
