package kd.epm.eb.olap.impl.bizrule;

public class RuleCacheService {

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }
}
