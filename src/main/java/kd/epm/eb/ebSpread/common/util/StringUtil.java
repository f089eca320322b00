package kd.epm.eb.ebSpread.common.util;

/** String checks of the spread side. */
public final class StringUtil {

    private StringUtil() {
    }

    /** True when both are null or both hold the same characters. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for null, "" and text of blanks only. */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }
}
