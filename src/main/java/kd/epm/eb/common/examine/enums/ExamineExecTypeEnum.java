/*
 * Declares three trigger constants; reordering them changes each constant's ordinal value.
 */
package kd.epm.eb.common.examine.enums;

/**
 * 审核校验的触发方式
 */
public enum ExamineExecTypeEnum {
    Commit,
    CheckInList,
    CheckInReport
}
