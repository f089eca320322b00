package kd.epm.eb.formplugin.rulemanage.eventbus;

public class RuleEvent {
}
