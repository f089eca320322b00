package kd.epm.eb.olap.service;

public class RuleRetryService {

    private static final RuleRetryService INSTANCE = new RuleRetryService();

    public static RuleRetryService getInstance() {
        return INSTANCE;
    }
}
