/*
 * Three lowercase constants; name() and toString() return them as written, for example "account".
 */
package kd.epm.eb.common.pojo;

/**
 * 规则影响分析的对象类型
 */
public enum RuleInfluenceTypeEnum {
    template,
    account,
    entity
}
