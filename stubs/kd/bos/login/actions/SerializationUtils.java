// Stand-in for the host platform: JSON and Base64 serialization of values (as the data entity's serialization).
package kd.bos.login.actions;

import java.util.List;

/**
 * Each method passes its arguments straight to the same-named method of the data entity's
 * SerializationUtils.
 */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonStringToList(json, type);
    }

    public static String serializeToBase64(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }

    public static <T> T deSerializeFromBase64(String text) {
        return kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }
}
