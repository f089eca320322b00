package kd.epm.eb.common.enums.task;

public enum ReportOperationEnum {
    ;
}
