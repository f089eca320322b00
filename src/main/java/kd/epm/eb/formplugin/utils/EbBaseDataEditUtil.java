package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** The filters that the base data fields of a page keep in its page cache (keys "baseDataQFilter_" and the field). */
public class EbBaseDataEditUtil {

    public static final String QFILTER_CACHE_PREFIX = "baseDataQFilter_";

    /** Drops the cached filters of the page's base data fields, so that they are worked out again. */
    public static void clearBaseDataQfilterCache(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        List<String> keys = new ArrayList<>();
        for (String key : pageCache.getAll().keySet()) {
            if (key.startsWith(QFILTER_CACHE_PREFIX)) {
                keys.add(key);
            }
        }
        keys.forEach(pageCache::remove);
    }
}
