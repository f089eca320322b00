package kd.epm.eb.olap.impl.bizrule;

import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;

public class RuleCacheService {

    public void clearCache(Long arg0) {
        throw new UnsupportedOperationException("clearCache");
    }

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    public RuleCacheContext listRuleFromLocalCache(Long arg0) {
        throw new UnsupportedOperationException("listRuleFromLocalCache");
    }
}
