package kd.epm.eb.common.examine.enums;

public enum ExamineExecTypeEnum {
    ;
}
