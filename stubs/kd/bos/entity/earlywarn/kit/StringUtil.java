// Stand-in for the host platform: string helpers of its early-warning kit.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
