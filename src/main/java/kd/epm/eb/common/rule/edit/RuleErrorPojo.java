package kd.epm.eb.common.rule.edit;

public class RuleErrorPojo {
}
