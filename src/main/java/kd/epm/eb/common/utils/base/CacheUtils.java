package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/** Values in a page's cache: texts by key, and page objects kept as JSON under their class name. */
public class CacheUtils {

    public static String get(IPageCache cache, String key) {
        return cache.get(key);
    }

    /** The object kept with put(cache, object), or null. */
    public static <T> T get(IPageCache cache, Class<T> type) {
        String json = cache.get(type.getName());
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    /** Keeps the object as JSON under its class name (nothing kept for null). */
    public static void put(IPageCache cache, Object value) {
        if (value == null) {
            return;
        }
        cache.put(value.getClass().getName(), SerializationUtils.toJsonString(value));
    }

    public static void put(IPageCache cache, String key, Object value) {
        cache.put(key, value == null ? null : String.valueOf(value));
    }

    /** Keeps the object serialized (Base64) under its class name. */
    public static void putBySerialize(IPageCache cache, Object value) {
        cache.put(value.getClass().getName(), SerializationUtils.serializeToBase64(value));
    }

    public static <T> T getBySerialize(IPageCache cache, Class<T> type) {
        String text = cache.get(type.getName());
        return text == null ? null : SerializationUtils.deSerializeFromBase64(text);
    }

    public static void remove(IPageCache cache, String key) {
        cache.remove(key);
    }

    public static String getAndRemove(IPageCache cache, String key) {
        String value = cache.get(key);
        cache.remove(key);
        return value;
    }

    public static void setBoolean(IPageCache cache, String key) {
        cache.put(key, Boolean.TRUE.toString());
    }

    public static void setBoolean(IPageCache cache, String key, boolean value) {
        cache.put(key, Boolean.toString(value));
    }

    public static boolean getBoolean(IPageCache cache, String key) {
        return Boolean.parseBoolean(cache.get(key));
    }

    public static boolean getAndRemoveBoolean(IPageCache cache, String key) {
        return Boolean.parseBoolean(getAndRemove(cache, key));
    }
}
