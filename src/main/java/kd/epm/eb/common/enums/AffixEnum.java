/*
 * Two affix positions, suffix coded "1" and prefix coded "2", exposing only the code.
 */
package kd.epm.eb.common.enums;

public enum AffixEnum {
    suffix("1", "suffix"),
    prefix("2", "prefix");

    private final String code;
    private final String name;

    AffixEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
