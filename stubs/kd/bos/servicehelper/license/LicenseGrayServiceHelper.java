// Stand-in for the host platform: the licence service's menus in trial. The stand-in holds no licence: none.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseGrayServiceHelper {
    public static Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers) {
        return new HashMap<>();
    }
}
