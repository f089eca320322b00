/*
 * Approval decisions by code: three kinds of rejection ("1" to "3") and approval ("4"); only the
 * code is exposed.
 */
package kd.epm.eb.common.enums;

public enum ApproveDecisionEnum {
    REJECT_REPORT("1", "reject report"),
    REJECT_TASK("2", "reject task"),
    REJECT_LOCAL("3", "reject local"),
    APPROVE("4", "approve");

    private final String code;
    private final String name;

    ApproveDecisionEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
