package kd.epm.eb.formplugin.rulemanage.eventbus;

public enum RuleEventTypeEnum {
    ;
}
