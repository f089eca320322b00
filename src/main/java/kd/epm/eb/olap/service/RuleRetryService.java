package kd.epm.eb.olap.service;

public class RuleRetryService {

    public static RuleRetryService getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
