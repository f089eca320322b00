package kd.epm.eb.common.rule.bizRuleGroup;

public enum ShrekPageTypeEnum {
    ;
}
