// Stand-in for the host platform: the licence service. The stand-in holds no licence: every check is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String REFUSED = "No licence is available on this host.";

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObject, Long userId) {
        return new LicenseCheckResult(false, REFUSED);
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, REFUSED);
    }

    /** A product version whose forms are licence-checked, so that every gate runs and is refused. */
    public static String getProductVersion() {
        return "4.0";
    }
}
