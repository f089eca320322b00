package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Fills an object from another of the same class (the pojos' setters are fluent, so fields are copied). */
public class BeanCopyUtils {

    /**
     * Copies every non-null field of the source onto the target: a formula's item parsed from its
     * text (its key and type) takes what the stored item holds (RuleManageQueryOp), so the target
     * comes first.
     */
    public static <T> void copyProperties(T target, T source) {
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
                    Object value = field.get(source);
                    if (value != null) {
                        field.set(target, value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
