package kd.epm.eb.olap.impl.utils.rule;

public class RuleOptimizeUtil {


}
