package kd.epm.eb.business.bizrule;

public class RuleRelationService {

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }
}
