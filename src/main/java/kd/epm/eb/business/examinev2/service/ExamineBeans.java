package kd.epm.eb.business.examinev2.service;

import java.lang.reflect.Field;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/**
 * Builds and reads the examine value objects, whose fields have no setters or getters of their own.
 */
final class ExamineBeans {

    private ExamineBeans() {
    }

    /** A value object from its field values. */
    static <T> T bean(Map<String, Object> values, Class<T> type) {
        return JSON.parseObject(JSON.toJSONString(values), type, Feature.SupportNonPublicField);
    }

    /** A field of an object, or null. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        if (target == null) {
            return null;
        }
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
