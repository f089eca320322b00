package kd.epm.eb.common.utils;

import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.cache.Cache;

/** Values in the shared cache, kept as JSON. */
public class CacheServiceHelper {

    public static void put(String key, Object value) {
        Cache.get().set(key, value instanceof String ? (String) value : SerializationUtils.toJsonString(value));
    }

    /** Keeps the value for the given seconds. */
    public static void put(String key, String value, int seconds) {
        Cache.get().set(key, value, seconds, TimeUnit.SECONDS);
    }

    public static <T> T get(String key, Class<T> type) {
        String text = Cache.get().get(key);
        if (text == null) {
            return null;
        }
        return type == String.class ? type.cast(text) : SerializationUtils.fromJsonString(text, type);
    }

    /** Drops the cached mappings of the non-leaf members of the model's business model. */
    public static void clearCacheNotLeafMemberMapping(Long modelId, Long bizModelId) {
        Cache.get().remove("notLeafMemberMapping_" + modelId + '_' + bizModelId);
    }

    /** Drops the cached fields of the bill (entity). */
    public static void clearFieldsCache(String billNumber) {
        Cache.get().remove("fieldsCache_" + billNumber);
    }

    /** Drops the cached floating rows of the reports (the member combinations with data), after a report's data changed. */
    public static void clearFloatDataByCache() {
        Cache.get().remove("floatData");
    }

    /** Drops the cached control parameter of the bill (entity) that shows the named setting, after it changed. */
    public static void clearShowControlParamByEntityAndParamKey(String entityNumber, String paramKey) {
        Cache.get().remove("showControlParam_" + entityNumber + '_' + paramKey);
    }
}
