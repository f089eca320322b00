/*
 * Report scheme status, enable "1" and disable "0", read through getNumber as a string.
 */
package kd.epm.eb.common.enums;

public enum RptSchemeStatusEnum {
    ENABLE("1", "enable"),
    DISABLE("0", "disable");

    private final String code;
    private final String name;

    RptSchemeStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }
}
