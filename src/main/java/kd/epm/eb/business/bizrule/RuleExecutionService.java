package kd.epm.eb.business.bizrule;

public class RuleExecutionService {

    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }
}
