package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Copies an object's fields onto another of the same class (the pojos' setters are fluent, so fields are copied). */
public class BeanCopyUtils {

    /** Copies every field of the source onto the target. */
    public static <T> void copyProperties(T source, T target) {
        if (source == null || target == null) {
            return;
        }
        for (Class<?> type = source.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            if (!type.isInstance(target)) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, field.get(source));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
