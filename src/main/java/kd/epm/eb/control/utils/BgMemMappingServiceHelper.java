package kd.epm.eb.control.utils;

import java.util.Collection;

/**
 * Member mappings between bills and budget dimensions (eb_dimmembermapping) as the control side
 * reads them; the pages that change mappings clear what is kept of them. The mappings are read
 * from the store each time; no process keeps them, so a clear has nothing to drop.
 */
public class BgMemMappingServiceHelper {

    private BgMemMappingServiceHelper() {
    }

    public static void clearCacheByMapping(Long mappingId) {
    }

    public static void clearCacheByMapping(Collection<Long> mappingIds) {
    }

    /** Clears the kept mappings of a model; with all, every kept mapping. */
    public static void clearCacheByModel(Long modelId, boolean all) {
    }
}
