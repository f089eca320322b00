/*
 * Dispatch state of a task: "1" when dispatched, "0" when saved. getValue gives the stored code,
 * and getEnumByValue reads it back with SAVE as the default.
 */
package kd.epm.eb.common.enums.task;

public enum TaskDispatchStatusEnum {
    DISPATCHED("1", "dispatched"),
    SAVE("0", "save");

    private final String code;
    private final String name;

    TaskDispatchStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }

    /**
     * Exact, case-sensitive string match; returns null on no match, which getEnumByValue then
     * replaces.
     */
    static TaskDispatchStatusEnum of(String code) {
        for (TaskDispatchStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** A record that is not dispatched is only saved. */
    public static TaskDispatchStatusEnum getEnumByValue(String value) {
        // Only "1" gives DISPATCHED; "0", null or any other string gives SAVE.
        TaskDispatchStatusEnum status = of(value);
        return status == null ? SAVE : status;
    }
}
