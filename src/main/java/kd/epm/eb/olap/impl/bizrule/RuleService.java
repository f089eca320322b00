package kd.epm.eb.olap.impl.bizrule;

public class RuleService {

    public static RuleService getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
