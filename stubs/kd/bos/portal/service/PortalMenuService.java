// Stand-in for the host platform: the portal's menus of a page.
package kd.bos.portal.service;

import kd.bos.form.IPageCache;

public class PortalMenuService {
    private final IPageCache pageCache;

    public PortalMenuService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }
}
