/*
 * Names three custom rule settings, one constant each, with names parallel to the fields of
 * RuleDefinedConfig.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

/**
 * 规则的自定义配置项
 */
public enum RuleDefinedConfigEnum {
    SHREK_PAGE_TYPE,
    SHREK_REALNUMCALC,
    ALGO_EXEC_OLAP_RULE
}
