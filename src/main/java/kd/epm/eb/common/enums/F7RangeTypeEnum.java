/*
 * Three F7 range types coded "1" to "3"; no accessor exposes their code or name.
 */
package kd.epm.eb.common.enums;

public enum F7RangeTypeEnum {
    CUSTOMIZE("1", "customize"),
    MINI("2", "mini"),
    ALL("3", "all");

    private final String code;
    private final String name;

    F7RangeTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
