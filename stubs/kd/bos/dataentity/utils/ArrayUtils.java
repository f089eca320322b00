// Stand-in for the host platform: ArrayUtils.
package kd.bos.dataentity.utils;

public class ArrayUtils {
}
