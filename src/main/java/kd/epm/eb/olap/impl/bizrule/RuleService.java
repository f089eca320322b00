package kd.epm.eb.olap.impl.bizrule;

public class RuleService {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
