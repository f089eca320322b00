package kd.epm.eb.common.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The versions of the members' permission data, per model and dimension (or dimension group), in
 * the process: a change of members, views or permission groups gives a new version, so that what
 * was computed from the old data is known to be stale.
 */
public class DimMembPermVerHelper {
    private static final Map<String, AtomicLong> VERSIONS = new ConcurrentHashMap<>();

    /** The members of the view of the dimension changed (the reason is kept for the log). */
    public static void updateVer4MembChanged(Long viewId, Long modelId, Long dimensionId, String reason) {
        bump(modelId + ":dim:" + dimensionId);
        bump(modelId + ":view:" + viewId);
    }

    /** The permission groups of the dimensions (their short-number keys) changed; all: the model's too. */
    public static void updateVer4DimShortNums(Collection<String> dimShortNums, Long modelId, boolean all) {
        for (String shortNums : dimShortNums) {
            bump(modelId + ":group:" + shortNums);
        }
        if (all) {
            bump(modelId + ":all");
        }
    }

    /** The dimensions were changed or removed; all: the model's version too. */
    public static void updateVer4BatDimension(Collection<Long> dimensionIds, Long modelId, boolean all) {
        for (Long dimensionId : dimensionIds) {
            bump(modelId + ":dim:" + dimensionId);
        }
        if (all) {
            bump(modelId + ":all");
        }
    }

    private static long bump(String key) {
        return VERSIONS.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }
}
