/*
 * Helpers for empty and blank tests, equality, joining, clamped substrings, extraction between
 * markers, chained replacement and character counting. Every method that takes a string handles a
 * null one without throwing, but join and replace still need a non-null collection, array or map.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        // Whitespace-only text counts as blank, since trim drops characters up to U+0020.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b, boolean ignoreCase) {
        // With ignoreCase, a null a equals only a null b.
        return ignoreCase ? (a == null ? b == null : a.equalsIgnoreCase(b)) : equals(a, b);
    }

    public static boolean notEquals(String a, String b) {
        return !equals(a, b);
    }

    /** 是否与其中任一相等 */
    public static boolean equalsAny(String str, String... candidates) {
        if (candidates != null) {
            for (String candidate : candidates) {
                if (equals(str, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNumeric(String str) {
        // No sign or decimal point is allowed, so "-1" and "1.5" give false.
        return isNotEmpty(str) && str.chars().allMatch(Character::isDigit);
    }

    /** null 转为空串，其它取 toString */
    public static String toNoEmptyString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        // Null items are appended as "null".
        for (Object item : items) {
            if (!first) {
                out.append(separator);
            }
            out.append(item);
            first = false;
        }
        return out.toString();
    }

    public static String join(Collection<?> items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Object[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    /** 按起止位置截取，越界时取到边界 */
    public static String substring(String str, int start, int end) {
        if (str == null) {
            return null;
        }
        // Clamps both bounds into 0..length and raises end to at least from, so ("abc", -2, 10)
        // gives "abc" and ("abc", 2, 1) gives "".
        int from = Math.max(0, Math.min(start, str.length()));
        return str.substring(from, Math.max(from, Math.min(end, str.length())));
    }

    /** 取出所有夹在 open 与 close 之间的子串 */
    public static String[] substringsBetween(String str, String open, String close) {
        if (isEmpty(str) || isEmpty(open) || isEmpty(close)) {
            return null;
        }
        List<String> found = new ArrayList<>();
        int at = 0;
        while (true) {
            int start = str.indexOf(open, at);
            // Each close is searched for after its open, and the scan resumes past that close, so
            // "[a][b]" with "[" and "]" gives {"a", "b"}; an open with no later close ends the
            // scan.
            int end = start < 0 ? -1 : str.indexOf(close, start + open.length());
            if (end < 0) {
                break;
            }
            found.add(str.substring(start + open.length(), end));
            at = end + close.length();
        }
        // No match gives null, not an empty array.
        return found.isEmpty() ? null : found.toArray(new String[0]);
    }

    /** 依次把 key 替换为 value */
    public static String replace(String str, Map<String, String> replacements) {
        String out = str;
        if (out != null) {
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                // Each replacement applies to the result of the previous ones, so the map's
                // iteration order can change the output.
                out = out.replace(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    /** 字符 c 在 str 中出现的次数 */
    public static int countSpaces(String str, char c) {
        return str == null ? 0 : (int) str.chars().filter(ch -> ch == c).count();
    }
}
