package kd.epm.eb.olap.impl.bizrule;

public class RuleCacheService {

    public static RuleCacheService getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
