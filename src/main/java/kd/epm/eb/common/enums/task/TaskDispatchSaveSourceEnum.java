package kd.epm.eb.common.enums.task;

public enum TaskDispatchSaveSourceEnum {
    TASK_PACKAGE("1", "task package"),
    SUB_TASK("2", "sub task");

    private final String code;
    private final String name;

    TaskDispatchSaveSourceEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }

    static TaskDispatchSaveSourceEnum of(String code) {
        for (TaskDispatchSaveSourceEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static TaskDispatchSaveSourceEnum getEnumByValue(String value) {
        return of(value);
    }
}
