package kd.epm.eb.common.cache;

/**
 * The caches of member ranges (a member with its range: children, descendants, ...), of property
 * ranges and of their details. In this process a range is worked out from the model cache each time
 * it is asked for (IModelCacheHelper.getMember with a range), so no range is kept apart: clearing
 * the model cache (ModelCacheContext.removeModel) is what drops them.
 */
public class RangeServiceHelper {

    /** Drops the kept member ranges: none are kept apart from the model cache. */
    public static void removeAllMemberRange() {
    }

    /** Drops the kept property ranges: none are kept apart from the model cache. */
    public static void removeAllPropRange() {
    }

    /** Drops the kept details of property ranges: none are kept apart from the model cache. */
    public static void removeAllPropDetail() {
    }
}
