package kd.epm.eb.common.helper.rule;

public class RuleHelper {

}
