// Stand-in for the host platform: permissions. The stand-in's user has every permission on every
// organisation of the store (entity "bos_org").
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.launcher.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (Map<String, Object> org : DataStore.records("bos_org")) {
            if (org.get("id") != null) {
                orgs.add(Long.valueOf(org.get("id").toString()));
            }
        }
        return new HasPermOrgResult(true, orgs);
    }

    /** The stand-in keeps no permission cache. */
    public static void clearAllCache() {
    }
}
