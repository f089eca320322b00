/*
 * Tells where a task dispatch record was saved from: "1" for a sub task and "2" for a task
 * package. getValue gives the stored code, and getEnumByValue reads it back with a default.
 */
package kd.epm.eb.common.enums.task;

public enum TaskDispatchSaveSourceEnum {
    SUB_TASK("1", "sub task"),
    TASK_PACKAGE("2", "task package");

    private final String code;
    private final String name;

    TaskDispatchSaveSourceEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }

    /**
     * Exact string match returning null when no constant has the code; getEnumByValue replaces
     * that null.
     */
    static TaskDispatchSaveSourceEnum of(String code) {
        for (TaskDispatchSaveSourceEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** A record without a source of the package (eb_taskorg has none) is the sub task's own. */
    public static TaskDispatchSaveSourceEnum getEnumByValue(String value) {
        // null, "" and "3" all give SUB_TASK; only "2" gives TASK_PACKAGE.
        TaskDispatchSaveSourceEnum source = of(value);
        return source == null ? SUB_TASK : source;
    }
}
