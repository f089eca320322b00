package kd.epm.eb.business.bizrule;

public class RuleGraphService {

    private static final RuleGraphService INSTANCE = new RuleGraphService();

    public static RuleGraphService getInstance() {
        return INSTANCE;
    }
}
