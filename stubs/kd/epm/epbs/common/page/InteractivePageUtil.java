// Stand-in for the suite's shared services: the page ids of the forms a page shows inside itself, kept in its page cache.
package kd.epm.epbs.common.page;

import java.util.UUID;

import kd.bos.form.IPageCache;

public class InteractivePageUtil {
    private static final String KEY = "epbs.interactive.page.";

    /** The page id kept for the form; with create, a new one is made and kept when there is none. */
    public static String getPageIdAndCache(IPageCache pageCache, String formId, boolean create) {
        String pageId = pageCache.get(KEY + formId);
        if (pageId == null && create) {
            pageId = formId + UUID.randomUUID().toString().replace("-", "");
            pageCache.put(KEY + formId, pageId);
        }
        return pageId;
    }
}
