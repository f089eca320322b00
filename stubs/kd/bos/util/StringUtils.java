// Stand-in for the host platform: string checks.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /** Splits at any of the separators; empty parts are dropped unless keepEmpty. */
    public static String[] split(String text, boolean keepEmpty, char... separators) {
        List<String> parts = new ArrayList<>();
        if (text == null) {
            return new String[0];
        }
        StringBuilder part = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (new String(separators).indexOf(c) >= 0) {
                if (keepEmpty || part.length() > 0) {
                    parts.add(part.toString());
                }
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (keepEmpty || part.length() > 0) {
            parts.add(part.toString());
        }
        return parts.toArray(new String[0]);
    }
}
