// Stand-in for the host platform: helpers of the portal's cards.
package kd.bos.portal.pluginnew;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public final class CardUtils {
    /** Where the page cache keeps the ids of the menus the card shows. */
    private static final String SHOWABLE_MENUS = "curShowableMenuList";

    private CardUtils() {
    }

    public static void setCurShowableMenuList(IPageCache pageCache, List<String> menuIds) {
        pageCache.put(SHOWABLE_MENUS, JSON.toJSONString(menuIds));
    }
}
