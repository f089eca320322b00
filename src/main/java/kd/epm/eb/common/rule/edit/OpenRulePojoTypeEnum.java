/*
 * Six constants; ordinal() follows the declaration order, NEW being 0.
 */
package kd.epm.eb.common.rule.edit;

/**
 * 打开规则编辑页的方式
 */
public enum OpenRulePojoTypeEnum {
    NEW,
    EDIT,
    COPY,
    PREVIEW,
    READ_ONLY,
    RULE_BATCH
}
