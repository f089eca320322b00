/*
 * Member range options for mappings, coded "1" to "5", each with a localized name; lookups go by
 * code or by localized name and return null when nothing matches. These codes differ from
 * RangeEnum's, where ALL is 50 rather than "3".
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RangeMappingEnum {
    ONLY("1", "only"),
    ALL_EXCLUDE("2", "all exclude"),
    ALL("3", "all"),
    DIRECTSUB("4", "directsub"),
    DIRECTSUB_EXCLUDE("5", "directsub exclude");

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
        // The resource id comes from the ordinal, so ONLY uses RangeMappingEnum_0.
        return ResManager.loadKDString(name, "RangeMappingEnum_" + ordinal(), "epm-eb-common");
    }

    static RangeMappingEnum of(String code) {
        for (RangeMappingEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the same code as getIndex.
     */
    public String getIndStr() {
        return code;
    }

    public static RangeMappingEnum getRangeByVal(String index) {
        return of(index);
    }

    public static RangeMappingEnum getRangeByName(String name) {
        for (RangeMappingEnum e : values()) {
            // Matches the name in the current language; a null name matches nothing and gives
            // null.
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
