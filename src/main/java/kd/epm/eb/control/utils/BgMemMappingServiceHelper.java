package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Member mappings between bills and budget dimensions (eb_dimmembermapping) as the control side
 * reads them, cached per mapping; the pages that change mappings clear the cache.
 */
public class BgMemMappingServiceHelper {
    static final String MAPPING = "eb_dimmembermapping";
    /** Cached mapping rows by mapping id, with the model each belongs to. */
    private static final Map<Long, Long> MODEL_OF_MAPPING = new ConcurrentHashMap<>();
    private static final Map<Long, Collection<DynamicObject>> CACHE = new ConcurrentHashMap<>();

    private BgMemMappingServiceHelper() {
    }

    /** The rows of a mapping, read once and then from the cache. */
    static Collection<DynamicObject> getMapping(Long mappingId) {
        return CACHE.computeIfAbsent(mappingId, id -> {
            Collection<DynamicObject> rows = QueryServiceHelper.query(MAPPING, "*", new QFilter("id", "=", id).toArray());
            for (DynamicObject row : rows) {
                MODEL_OF_MAPPING.put(id, row.getLong("model"));
            }
            return rows;
        });
    }

    public static void clearCacheByMapping(Long mappingId) {
        clearCacheByMapping(Collections.singleton(mappingId));
    }

    public static void clearCacheByMapping(Collection<Long> mappingIds) {
        for (Long id : mappingIds) {
            CACHE.remove(id);
            MODEL_OF_MAPPING.remove(id);
        }
    }

    /** Clears the cached mappings of a model; with all, every cached mapping. */
    public static void clearCacheByModel(Long modelId, boolean all) {
        if (all) {
            CACHE.clear();
            MODEL_OF_MAPPING.clear();
            return;
        }
        MODEL_OF_MAPPING.entrySet().removeIf(e -> {
            boolean match = e.getValue().equals(modelId);
            if (match) {
                CACHE.remove(e.getKey());
            }
            return match;
        });
    }
}
