package kd.epm.eb.common.permission.enums;

/**
 * 数据权限的条件类型：按维度或按业务控制范围
 */
public enum PermConditionType {
    DIMENSION,
    BIZCTRLRANGE
}
