/*
 * Status of a report rule run, stored as the string codes "1" to "6": failure, queued, running,
 * finished, cancelling and cancelled. getCode returns the stored string.
 */
package kd.epm.eb.common.enums.status;

public enum ReportRuleExecStatusEnum {
    EXEC_FAIL("1", "exec fail"),
    QUEUE("2", "queue"),
    EXEC_ING("3", "exec ing"),
    EXEC_END("4", "exec end"),
    EXEC_CANCEL_ING("5", "exec cancel ing"),
    EXEC_CANCEL_END("6", "exec cancel end");

    private final String code;
    private final String name;

    ReportRuleExecStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
