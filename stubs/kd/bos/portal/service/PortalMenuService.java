// Stand-in for the host platform: the portal's menus of a page, from the store's records of
// "bos_devportal_appmenu" (id, parentid, name, formid, navivector, bizappid).
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMenuInfo;
import kd.bos.form.IPageCache;
import kd.bos.launcher.DataStore;

public class PortalMenuService {
    private static final String MENU_ENTITY = "bos_devportal_appmenu";

    private final IPageCache pageCache;

    public PortalMenuService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /** The menus of the application; this process grants every user every menu. */
    public List<AppMenuInfo> getHasPermMenuByAppId(Long userId, String appId, boolean withPerm) {
        List<AppMenuInfo> menus = new ArrayList<>();
        for (Map<String, Object> menu : DataStore.records(MENU_ENTITY)) {
            if (Objects.equals(String.valueOf(menu.get("bizappid")), appId)) {
                Object name = menu.get("name");
                menus.add(new AppMenuInfo(String.valueOf(menu.get("id")), (String) menu.get("parentid"),
                        name == null ? null : new LocaleString(name.toString()), (String) menu.get("formid"), (String) menu.get("navivector")));
            }
        }
        return menus;
    }
}
