package kd.epm.eb.common.utils.base;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.IDUtils;

/** Null-safe conversions of values to text and ids. */
public class ObjUtils {

    /** The value as text; "" for null. */
    public static String getString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** The value as a long; 0 for null, blank or what is not a number (IDUtils.toLong). */
    public static Long getLong(Object value) {
        return IDUtils.toLong(value);
    }

    public static boolean nullOrZero(Long value) {
        return value == null || value == 0L;
    }

    /** Whether any of the values is null or 0. */
    public static boolean nullOrZero(Long... values) {
        if (values == null) {
            return true;
        }
        for (Long value : values) {
            if (nullOrZero(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean notNullOrZero(Long value) {
        return !nullOrZero(value);
    }

    /** The values as texts, e.g. to fill the places of a message. */
    public static String[] getStringArray(Object... values) {
        if (values == null) {
            return new String[0];
        }
        String[] texts = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            texts[i] = getString(values[i]);
        }
        return texts;
    }

    /** The value as an int; 0 for null, blank or what is not a number. */
    public static Integer getInteger(Object value) {
        return getLong(value).intValue();
    }

    /** The values as an array, e.g. one row of parameters of a batch. */
    public static Object[] getObjectArray(Object... values) {
        return values == null ? new Object[0] : values;
    }

    /** A copy of the object and everything it holds (through serialization). */
    public static <T extends Serializable> T deepClone(T value) {
        return value == null ? null : SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(value));
    }
}
