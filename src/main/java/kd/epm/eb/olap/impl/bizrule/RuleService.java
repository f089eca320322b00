package kd.epm.eb.olap.impl.bizrule;

public class RuleService {

    private static final RuleService INSTANCE = new RuleService();

    public static RuleService getInstance() {
        return INSTANCE;
    }
}
