package kd.epm.eb.common.utils.base;

import kd.bos.dataentity.resource.ResManager;

/** Checks that throw an AssertException with the message when they fail. */
public class AssertUtils {

    public static void isBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new AssertException(message);
        }
    }

    /** Checks that the value (of the named field) is at most max characters long. */
    public static void maxLength(String name, int max, String value) {
        if (value != null && value.length() > max) {
            throw new AssertException(ResManager.loadKDString("%1长度不能超过%2。", "AssertUtils_0", "epm-eb-common", name, max));
        }
    }
}
