/*
 * Caches the enabled rules of each business control range in process, with their follow-on links;
 * an entry is built on first request and rebuilt after clearCache removes it.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;

/** Keeps the enabled rules of each business control range in process, read once through RuleService. */
public class RuleCacheService {

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    private final Map<Long, RuleCacheContext> cache = new ConcurrentHashMap<>();

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    public RuleCacheContext listRuleFromLocalCache(Long bizCtrlRangeId) {
        // ConcurrentHashMap rejects null keys, so a null range maps to 0, but the loader still
        // gets null and key 0 holds all enabled rules.
        Long key = bizCtrlRangeId == null ? 0L : bizCtrlRangeId;
        return cache.computeIfAbsent(key, k -> new RuleCacheContext(RuleService.getInstance().listRule(bizCtrlRangeId, true, null)));
    }

    public void clearCache(Long bizCtrlRangeId) {
        cache.remove(bizCtrlRangeId == null ? 0L : bizCtrlRangeId);
    }
}
