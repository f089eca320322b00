package kd.epm.eb.common.utils;

import java.lang.reflect.Method;

/** Calls a method by name through reflection. */
public class ClassUtil {

    /**
     * Calls the object's method (public or not, declared here or in a super class) and returns its
     * result; null where the object has no such method, so callers work on builds with or without it.
     */
    public static Object executeMethod(Object target, String name, Class<?>[] types, Object[] args) {
        Class<?>[] parameterTypes = types == null ? new Class<?>[0] : types;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method.invoke(target, args == null ? new Object[0] : args);
            } catch (NoSuchMethodException e) {
                // look in the super class
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return null;
    }
}
