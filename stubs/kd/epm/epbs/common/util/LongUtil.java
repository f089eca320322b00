// Stand-in for the suite's shared services: checks on long ids.
package kd.epm.epbs.common.util;

public class LongUtil {
    /** Whether the id is a real one (not 0 or negative). */
    public static boolean isvalidLong(long value) {
        return value > 0L;
    }
}
