package kd.epm.eb.formplugin.ruleexec.enums;

/** Where a rule execute log comes from (field "type"): a report, a job, or a scheduled job. */
public enum TaskLogTypeEnum {
    report_exec("1"),
    job_exec("2"),
    corn_job_exec("3");

    private final String code;

    TaskLogTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
