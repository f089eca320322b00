package kd.epm.eb.formplugin.ruleexec.entity;

public class RuleCaseExecContext {
}
