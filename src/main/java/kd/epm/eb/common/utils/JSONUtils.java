/*
 * Writes objects as JSON and reads JSON back through one shared Jackson ObjectMapper that ignores
 * properties the target type lacks. Jackson's I/O errors come out as unchecked
 * IllegalArgumentException.
 */
package kd.epm.eb.common.utils;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 序列化工具
 */
public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Callers get the shared instance itself, so changing its configuration changes every method
     * here.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T parse(String json, Class<T> type) {
        try {
            // Null text gives null without calling Jackson.
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T parse(String json, JavaType type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
