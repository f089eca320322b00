// Stand-in for the host platform: StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {
}
