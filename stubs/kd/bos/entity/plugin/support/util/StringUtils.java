// Stand-in for the host platform: StringUtils.
package kd.bos.entity.plugin.support.util;

public class StringUtils {
}
