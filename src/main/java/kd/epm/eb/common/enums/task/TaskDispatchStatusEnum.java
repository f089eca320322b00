package kd.epm.eb.common.enums.task;

public enum TaskDispatchStatusEnum {
    DISPATCHED("1", "dispatched"),
    SAVE("2", "save");

    private final String code;
    private final String name;

    TaskDispatchStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }

    static TaskDispatchStatusEnum of(String code) {
        for (TaskDispatchStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static TaskDispatchStatusEnum getEnumByValue(String value) {
        return of(value);
    }
}
