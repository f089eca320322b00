package kd.epm.eb.common.utils.base;

/** Enum values by name. */
public class EnumUtils {

    /** The value of the name, or null when there is none. */
    public static <E extends Enum<E>> E getEnum(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
