/*
 * Rows store V1 or V2 by name, so renaming a constant stops it matching saved rows.
 */
package kd.epm.eb.common.orm;

/**
 * 模板版本（eb_template.templateversion，存枚举名）
 */
public enum EbTemplateVersionEnum {
    V1,
    V2
}
