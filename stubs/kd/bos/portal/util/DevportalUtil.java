// Stand-in for the host platform: helpers of the portal's menu tree.
package kd.bos.portal.util;

public final class DevportalUtil {
    private DevportalUtil() {
    }
}
