package kd.epm.eb.business.approveBill;

import java.lang.reflect.Field;

/**
 * Reads fields of the submit value objects that have setters only.
 */
final class ApproveBeans {

    private ApproveBeans() {
    }

    /** A field of an object, or null. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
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
