package kd.epm.eb.common.enums.status;

public enum DetailRuleExecStatusEnum {
    EXEC_END("1", "exec end"),
    EXEC_FAIL("2", "exec fail"),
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
