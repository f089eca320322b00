/*
 * The two groups into which DimMembPermType sorts its permission kinds.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 权限项的分组：数据权限、管理权限
 */
public enum PermGroupEnum {
    DATA,
    MANAGE
}
