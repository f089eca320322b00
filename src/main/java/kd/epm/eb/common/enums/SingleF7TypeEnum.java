/*
 * A single value, LEAF, coded "1"; no accessor exposes its code or name.
 */
package kd.epm.eb.common.enums;

public enum SingleF7TypeEnum {
    LEAF("1", "leaf");

    private final String code;
    private final String name;

    SingleF7TypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
