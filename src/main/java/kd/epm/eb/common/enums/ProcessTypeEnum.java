/*
 * Process types keyed by a lower-case number, found by exact match, with a one-based index taken
 * from declaration order.
 */
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    TASK("task", "task"),
    REPORT("report", "report"),
    ANALYSIS("analysis", "analysis"),
    RULE("rule", "rule");

    private final String code;
    private final String name;

    ProcessTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }

    /**
     * The match is case-sensitive, so "Task" gives null, as do null and unknown numbers.
     */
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

    /**
     * One-based position in declaration order: TASK 1, REPORT 2, ANALYSIS 3 and RULE 4. Reordering
     * the constants changes these indexes.
     */
    public int getIndex() {
        return ordinal() + 1;
    }
}
