/*
 * Two constants with no fields or methods, told apart only by identity.
 */
package kd.epm.eb.common.pojo;

/**
 * 树的展开/收起动作
 */
public enum TreeActionType {
    EXPALL,
    CLOSEALL
}
