/*
 * Lets the portal hide the menu 05VPCQQR9VFY for users who have neither all-org permission nor any
 * permitted org under the same "bgc"/"eb_dimmaterulelist" check that BGCHomePlugin uses.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class BgcPortalAppMenuExtServiceImpl implements IPortalAppMenuExtService {

    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap) {
        Map<String, Set<String>> map = new HashMap<>();
        // The check uses the current session user from UserUtils.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(UserUtils.getUserId(), "bgc", "eb_dimmaterulelist", "47150e89000000ac");
        if (!permOrgResult.hasAllOrgPerm() && permOrgResult.getHasPermOrgs().isEmpty()) {
            // Only apps whose menu set contains that id get an entry, holding just that id. When
            // the user passes the permission check, an empty map is returned and nothing is
            // hidden.
            appIdAndMenuIdMap.forEach((appId, menuIds) -> {
                if (menuIds.contains("05VPCQQR9VFY")) {
                    Set<String> hideMenuIds = new HashSet<>();
                    hideMenuIds.add("05VPCQQR9VFY");
                    map.put(appId, hideMenuIds);
                }
            });
        }
        return map;
    }

}
