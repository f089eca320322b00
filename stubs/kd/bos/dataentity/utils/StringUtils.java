// Stand-in for the host platform: its string helpers, those of commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    /** Whether the value's text is neither null, empty nor whitespace. */
    public static boolean isNotBlank(Object value) {
        return value != null && isNotBlank(value.toString());
    }
}
