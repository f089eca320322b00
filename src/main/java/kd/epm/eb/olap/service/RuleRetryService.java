package kd.epm.eb.olap.service;

public class RuleRetryService {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
