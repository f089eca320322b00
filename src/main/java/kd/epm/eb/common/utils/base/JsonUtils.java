/*
 * Converts between objects and JSON text through two shared Jackson mappers, both of which skip
 * unknown properties on read; MAPPER writes null properties and NON_NULL leaves them out. Every
 * Jackson failure is rethrown as an unchecked IllegalStateException that keeps the message and
 * cause. The readValue overloads return null for empty input instead of parsing, and deepClone
 * round-trips a value through getJsonString and readValue.
 */
package kd.epm.eb.common.utils.base;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON with Jackson: objects to text and back; unknown properties are skipped when reading. */
public class JsonUtils {
    /**
     * Configured once and then shared by every call; a configured ObjectMapper may be used by
     * several threads at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ObjectMapper NON_NULL = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static String getJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The JSON text without the properties whose value is null. */
    public static String getWithoutNullJsonString(Object value) {
        try {
            return NON_NULL.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T readValue(String json, Class<T> type) {
        // Null or empty text gives null without reaching Jackson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The type reference keeps generic arguments, so new TypeReference<List<Long>>() {} reads
     * "[1,2]" as a list of Long values.
     */
    public static <T> T readValue(String json, TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The value of a node of a JSON tree; null for a missing or null node. */
    public static <T> T readValue(JsonNode node, Class<T> type) {
        // isNull catches a JSON null literal, which Jackson holds as a node rather than as a Java
        // null.
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            return MAPPER.treeToValue(node, type);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static JsonNode readTree(String json) {
        try {
            return MAPPER.readTree(json);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A deep copy made through JSON. */
    @SuppressWarnings("unchecked")
    public static <T> T deepClone(T value) {
        if (value == null) {
            return null;
        }
        // The copy has the runtime class of the value, not just the declared type T; that class
        // must be one Jackson can both write and read.
        return (T) readValue(getJsonString(value), value.getClass());
    }
}
