package kd.epm.eb.common.taskdistributed.model;

public enum TaskType {
    REPORT_EXPORT_ORG("report_export_org"),
    REPORT_EXPORT("report_export"),
    RULE_TASK("rule_task");

    private final String number;

    TaskType(String number) {
        this.number = number;
    }
}
