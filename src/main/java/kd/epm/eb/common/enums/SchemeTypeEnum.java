/*
 * Two scheme kinds, data validation "1" and copy "2"; getValue returns the code.
 */
package kd.epm.eb.common.enums;

public enum SchemeTypeEnum {
    DATA_VALIDATION("1", "data validation"),
    COPY_SCHEME("2", "copy scheme");

    private final String code;
    private final String name;

    SchemeTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }
}
