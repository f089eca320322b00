package kd.epm.eb.common.utils.base;

/** Names the pages' scripts use for the product's objects. */
public class FrontUtils {

    /** The name of an object of the class in the pages' JSON: the simple name, first letter lower case. */
    public static String getNameString(Class<?> type) {
        String name = type.getSimpleName();
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
