/*
 * The four conditions, in this order, that a permission edit page filters by.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 成员权限编辑页的条件：体系、被授权的用户、维度（组合）、业务控制范围
 */
public enum PermConditionType {
    MODEL,
    USER,
    DIMENSION,
    BIZCTRLRANGE
}
