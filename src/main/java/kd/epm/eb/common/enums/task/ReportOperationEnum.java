package kd.epm.eb.common.enums.task;

/** What is done on a report of a task: viewed, edited, submitted. */
public enum ReportOperationEnum {
    VIEW, EDIT, SUBMIT
}
