// Stand-in for the host platform: an application's hook on its portal menus.
package kd.bos.portal.service;

import java.util.Map;
import java.util.Set;

public interface IPortalAppMenuExtService {
    /** The menus to hide, by application id, of the menus of each application (by id). */
    Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appIdAndMenuIdMap);
}
