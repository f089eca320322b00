/*
 * Where a member of a dimension view comes from, coded "1" to "5"; getEnumByIndex maps a code back
 * to its source.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum ViewMemberSourceEnum {
    INNER_REF("1", "inner ref"),
    PRESET("2", "preset"),
    OUTER_REF("3", "outer ref"),
    ADD("4", "add"),
    COSMIC_INVISIBLE("5", "cosmic invisible");

    private final String code;
    private final String name;

    ViewMemberSourceEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    static ViewMemberSourceEnum of(String code) {
        for (ViewMemberSourceEnum e : values()) {
            // The codes differ from MemberSourceEnum's: here PRESET is "2" and ADD is "4". An
            // unknown code gives null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static ViewMemberSourceEnum getEnumByIndex(String value) {
        return of(value);
    }
}
