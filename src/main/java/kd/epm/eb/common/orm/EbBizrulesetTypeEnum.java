/*
 * Rows store the constant's name, so renaming either constant would stop matching rows already
 * saved.
 */
package kd.epm.eb.common.orm;

/**
 * 业务规则的编辑方式（eb_bizruleset.type，存枚举名）
 */
public enum EbBizrulesetTypeEnum {
    EDIT,
    SCRIPT
}
