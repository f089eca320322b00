// Stand-in for the host platform: string helpers of its plug-in support.
package kd.bos.entity.plugin.support.util;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
