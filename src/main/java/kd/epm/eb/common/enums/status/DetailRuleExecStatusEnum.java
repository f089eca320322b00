package kd.epm.eb.common.enums.status;

/** The status of one rule's detail log: the codes of the run's log (ReportRuleExecStatusEnum), which its failure count compares with. */
public enum DetailRuleExecStatusEnum {
    EXEC_END("4", "exec end"),
    EXEC_FAIL("1", "exec fail"),
    EXEC_ING("3", "exec ing");

    private final String code;
    private final String name;

    DetailRuleExecStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
