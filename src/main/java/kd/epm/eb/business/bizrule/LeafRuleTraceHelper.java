package kd.epm.eb.business.bizrule;

public class LeafRuleTraceHelper {
}
