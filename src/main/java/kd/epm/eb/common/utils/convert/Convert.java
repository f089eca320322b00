/*
 * Turns loosely typed values into strings, numbers, booleans and dates, giving null or a default
 * instead of throwing. Every numeric conversion, and toDate for non-Date input, goes through
 * toBigDecimal, so blank or unparseable text yields null.
 */
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 类型转换：null、空串或无法转换时返回默认值
 */
public class Convert {

    public static String toStr(Object value) {
        return toStr(value, null);
    }

    public static String toStr(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static Integer toInt(Object value) {
        return toInt(value, null);
    }

    public static Integer toInt(Object value, Integer defaultValue) {
        BigDecimal number = toBigDecimal(value);
        // intValue drops the fraction and silently wraps on overflow, so "12.9" becomes 12.
        return number == null ? defaultValue : Integer.valueOf(number.intValue());
    }

    public static Long toLong(Object value) {
        BigDecimal number = toBigDecimal(value);
        return number == null ? null : Long.valueOf(number.longValue());
    }

    public static BigDecimal toBigDecimal(Object value) {
        // A BigDecimal is returned as is, without re-parsing its text.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Blank text such as "  " is treated like null; unparseable text like "abc" also ends as
        // null through the catch.
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean toBool(Object value) {
        return toBool(value, null);
    }

    /** true/false、yes/no、1/0 之类 */
    public static Boolean toBool(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return defaultValue;
        }
        // Matching ignores case and surrounding spaces, so " YES " gives TRUE while "2" falls to
        // the default.
        switch (value.toString().trim().toLowerCase()) {
            case "true":
            case "yes":
            case "y":
            case "1":
                return Boolean.TRUE;
            case "false":
            case "no":
            case "n":
            case "0":
                return Boolean.FALSE;
            default:
                return defaultValue;
        }
    }

    /** 日期或毫秒数 */
    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // A number such as "1500" becomes 1500 milliseconds after the epoch; "1.9" is truncated to
        // 1.
        Long millis = toLong(value);
        return millis == null ? null : new Date(millis);
    }
}
