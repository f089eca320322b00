package kd.epm.eb.common.adjrecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The adjustment records a report page has entered but not yet saved, kept per page and report
 * ("pageId#reportProcessId") until the report is saved, reloaded or closed.
 */
public final class AdjustRecordCacheHelper {

    private static final Map<String, List<AdjustSaveDto>> CACHE = new ConcurrentHashMap<>();

    private AdjustRecordCacheHelper() {
    }

    /** The records kept under the key, or null when there are none. */
    public static List<AdjustSaveDto> getAdjustRecordCache(String key) {
        List<AdjustSaveDto> records = key == null ? null : CACHE.get(key);
        return records == null ? null : new ArrayList<>(records);
    }

    /** Keeps the records under the key, replacing what was there; an empty list clears it. */
    public static void saveAdjustRecordCache(String key, List<AdjustSaveDto> records) {
        if (key == null) {
            return;
        }
        if (records == null || records.isEmpty()) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, new ArrayList<>(records));
        }
    }

    public static void clearCache(String key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }
}
