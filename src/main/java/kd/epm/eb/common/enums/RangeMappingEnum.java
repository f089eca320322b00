/*
 * Maps the stored range codes of a member mapping to constants with localised names, and looks a
 * constant up either by its code or by its shown name.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** The range of a member mapping's business member: the codes and names of RangeEnum, which the import stores. */
public enum RangeMappingEnum {
    /**
     * Codes do not follow declaration order (ONLY is 10, ALL_EXCLUDE is 40), and getName keys its
     * text on ordinal(), so reordering the constants changes which text each one loads.
     */
    ONLY("10", "仅自身"),
    ALL_EXCLUDE("40", "所有下级"),
    ALL("50", "自身及所有下级"),
    DIRECTSUB("30", "自身及直接下级"),
    DIRECTSUB_EXCLUDE("20", "直接下级");

    private final String code;
    private final String name;

    RangeMappingEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "RangeMappingEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * An unknown or null code gives null, since equals is called on the constant's code.
     */
    static RangeMappingEnum of(String code) {
        for (RangeMappingEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public String getIndStr() {
        return code;
    }

    public static RangeMappingEnum getRangeByVal(String index) {
        return of(index);
    }

    /**
     * Matches the localised name, so only text in the current language is found; anything else
     * gives null.
     */
    public static RangeMappingEnum getRangeByName(String name) {
        for (RangeMappingEnum e : values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
