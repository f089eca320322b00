/*
 * Four ways to show a member, coded "1" to "4". getValue gives the code, and getShowTypeByValue
 * maps a code back to its value.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ShowTypeEnum {
    NUMBER("1", "编码"),
    NAME("2", "名称"),
    NUMNAME("3", "编码名称"),
    ALL("4", "全部");

    private final String code;
    private final String name;

    ShowTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** What the type shows, in the user's language. */
    public String getName() {
        // Unlike the ordinal-keyed enums here, the resource key ends in the code, e.g.
        // "ShowTypeEnum_3" for NUMNAME.
        return ResManager.loadKDString(name, "ShowTypeEnum_" + code, "epm-eb-common");
    }

    public String getValue() {
        return code;
    }

    static ShowTypeEnum of(String code) {
        for (ShowTypeEnum e : values()) {
            // The match is exact and case-sensitive; an unknown or null code yields null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static ShowTypeEnum getShowTypeByValue(String value) {
        return of(value);
    }
}
