// Stand-in for the host platform: array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static int[] toPrimitive(Integer[] values) {
        return org.apache.commons.lang3.ArrayUtils.toPrimitive(values);
    }
}
