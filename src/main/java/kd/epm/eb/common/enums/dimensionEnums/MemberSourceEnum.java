/*
 * Where a dimension member comes from, coded "1" (preset) to "5" (added); getIndex gives the code
 * and getByIndex maps a code back.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum MemberSourceEnum {
    PRESET("1", "preset"),
    ANALYZE_VIEW("2", "analyze view"),
    COSMIC_INVISIBLE("3", "cosmic invisible"),
    SYSTEM_IMPORT("4", "system import"),
    ADD("5", "add");

    private final String code;
    private final String name;

    MemberSourceEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    static MemberSourceEnum of(String code) {
        for (MemberSourceEnum e : values()) {
            // The match on the code is exact; an unknown or null code gives null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static MemberSourceEnum getByIndex(String value) {
        return of(value);
    }
}
