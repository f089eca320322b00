package kd.epm.eb.common.cache.threadlocal;

import kd.bos.cache.ThreadCache;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.UserUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/** Values kept for the current thread (one request), so that they are loaded once per request. */
public class EpmThreadLocalUtils {
    // in the host's thread cache, which the host empties for each request
    @SuppressWarnings("unchecked")
    private static final Supplier<Map<String, Object>> VALUES = () -> (Map<String, Object>) ThreadCache.get("epmThreadLocalValues", HashMap::new);
    @SuppressWarnings("unchecked")
    private static final Supplier<Set<Long>> NO_CHECK_VERSION = () -> (Set<Long>) ThreadCache.get("epmDimNoCheckVersion", HashSet::new);

    @SuppressWarnings("unchecked")
    private static <T> T cached(String key, Supplier<T> loader) {
        return (T) VALUES.get().computeIfAbsent(key, k -> loader.get());
    }

    /** Marks that the model's dimension versions need no check in this request. */
    public static void setDimNoCheckVersion(Long modelId) {
        NO_CHECK_VERSION.get().add(modelId);
    }

    /** The members in the range of the root member of the dimension's view, once per request. */
    public static List<Member> getMemberRange(Long modelId, String dimNumber, Long viewId, String rootNumber, int range) {
        return cached("memberRange|" + modelId + "|" + dimNumber + "|" + viewId + "|" + rootNumber + "|" + range,
                () -> ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, viewId, rootNumber, range));
    }

    public static <T> T getDimViewMapCache(Long modelId, Supplier<T> loader) {
        return cached("dimViewMap|" + modelId, loader);
    }

    public static <T> T getBusModelMapCache(Long modelId, Supplier<T> loader) {
        return cached("busModelMap|" + modelId, loader);
    }

    public static <T> T getEbPeriodvariableListCache(Long modelId, Supplier<T> loader) {
        return cached("periodVariables|" + modelId, loader);
    }

    /** The permitted members (DimMembPermHelper.getPermMembIds), once per request; null for no restriction. */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId,
            DimMembPermType permType, boolean withChildren) {
        String key = "permMembIds|" + dimNumber + "|" + modelId + "|" + bizModelId + "|" + viewId + "|" + permType + "|"
                + withChildren + "|" + UserUtils.getUserId();
        if (!VALUES.get().containsKey(key)) {
            VALUES.get().put(key, DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId,
                    viewId, permType, withChildren));
        }
        @SuppressWarnings("unchecked")
        Set<Long> ids = (Set<Long>) VALUES.get().get(key);
        return ids;
    }
}
