// Stand-in for the host platform: permissions. A record of "bos_permission" grants a user a permission
// on one organisation: user, org, and the app, entity and permitem it is for (a field left out stands
// for any). With no such records in the store, every user has every permission on every organisation
// of the store (entity "bos_org").
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.launcher.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final String PERMISSION_ENTITY = "bos_permission";

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        List<Map<String, Object>> permissions = DataStore.records(PERMISSION_ENTITY);
        List<Long> orgs = new ArrayList<>();
        if (permissions.isEmpty()) {
            for (Map<String, Object> org : DataStore.records("bos_org")) {
                if (org.get("id") != null) {
                    orgs.add(Long.valueOf(org.get("id").toString()));
                }
            }
            return new HasPermOrgResult(true, orgs);
        }
        for (Map<String, Object> permission : permissions) {
            Long org = Long.valueOf(permission.get("org").toString());
            if (grants(permission.get("user"), userId) && grants(permission.get("app"), appId) && grants(permission.get("entity"), entityNum)
                    && grants(permission.get("permitem"), permItemId) && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    /**
     * 1 when the user holds the permission item of the entity on the dimension object (an organisation,
     * or a model for dimension "DIM_EPM_MODEL"; kept as the record's "org"), else 0. With no records
     * in the store, every user holds every permission.
     */
    public static int checkPermission(Long userId, String dimType, Long dimId, String appId, String entityNum, String permItemId) {
        List<Map<String, Object>> permissions = DataStore.records(PERMISSION_ENTITY);
        if (permissions.isEmpty()) {
            return 1;
        }
        for (Map<String, Object> permission : permissions) {
            if (grants(permission.get("user"), userId) && grants(permission.get("org"), dimId) && grants(permission.get("app"), appId)
                    && grants(permission.get("entity"), entityNum) && grants(permission.get("permitem"), permItemId)) {
                return 1;
            }
        }
        return 0;
    }

    private static boolean grants(Object given, Object asked) {
        return given == null || given.toString().equals(String.valueOf(asked));
    }

    /** The stand-in keeps no permission cache. */
    public static void clearAllCache() {
    }
}
