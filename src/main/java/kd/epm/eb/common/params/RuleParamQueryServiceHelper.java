package kd.epm.eb.common.params;

public class RuleParamQueryServiceHelper {
}
