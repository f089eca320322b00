/*
 * Status of a sub task, stored as the string codes "1", "2" and "3" for unable, close and enable.
 * getValue gives the stored code, and getEnumByValue turns it back into a constant.
 */
package kd.epm.eb.common.enums.task;

public enum SubTaskStatusEnum {
    UNABLE("1", "unable"),
    CLOSE("2", "close"),
    ENABLE("3", "enable");

    private final String code;
    private final String name;

    SubTaskStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }

    static SubTaskStatusEnum of(String code) {
        for (SubTaskStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Exact string match; an unknown code, an empty string or null gives null, so callers must
     * handle a missing status.
     */
    public static SubTaskStatusEnum getEnumByValue(String value) {
        return of(value);
    }
}
