package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    TASK("task", "task", "1"),
    REPORT("report", "report", "2"),
    ANALYSIS("analysis", "analysis", "3"),
    RULE("rule", "rule", "4");

    private final String code;
    private final String name;
    private final String index;

    ProcessTypeEnum(String code, String name, String index) {
        this.code = code;
        this.name = name;
        this.index = index;
    }

    public String getNumber() {
        return code;
    }

    public String getIndex() {
        return index;
    }

    static ProcessTypeEnum of(String code) {
        for (ProcessTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static ProcessTypeEnum getProcessTypeByNumber(String value) {
        return of(value);
    }
}
