/*
 * Audit types: workflow coded "1" and local coded "2", read back through getType.
 */
package kd.epm.eb.common.enums;

public enum AuditTypeEnum {
    WORKFLOW("1", "workflow"),
    LOCAL("2", "local");

    private final String code;
    private final String name;

    AuditTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getType() {
        return code;
    }
}
