/*
 * A single purpose type, OPERATION, coded "1", whose code getValue returns.
 */
package kd.epm.eb.common.enums.adminmode;

public enum PurposeTypeEnum {
    OPERATION("1", "operation");

    private final String code;
    private final String name;

    PurposeTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }
}
