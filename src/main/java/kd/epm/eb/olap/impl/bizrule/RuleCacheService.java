package kd.epm.eb.olap.impl.bizrule;

public class RuleCacheService {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
