package kd.epm.eb.spread.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/** One JSON mapper per class of the spread model (sheets, cells), made once and kept. */
public class ObjectMapperCache {

    private static final Map<Class<?>, ObjectMapper> MAPPERS = new ConcurrentHashMap<>();

    public static ObjectMapper getObjectMapper(Class<?> type) {
        return MAPPERS.computeIfAbsent(type, t -> new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false));
    }
}
