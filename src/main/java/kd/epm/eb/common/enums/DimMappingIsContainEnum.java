/*
 * Two dimension-mapping structures, parallel coded "1" and upper-and-lower coded "2", with a
 * localized name.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum DimMappingIsContainEnum {
    PARALLEL_STRUCTURE("1", "parallel structure"),
    UPPER_AND_LOWER_STRUCTURE("2", "upper and lower structure");

    private final String code;
    private final String name;

    DimMappingIsContainEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    public String getName() {
        // The resource id comes from the ordinal, so PARALLEL_STRUCTURE uses
        // DimMappingIsContainEnum_0, and the English name is the default text.
        return ResManager.loadKDString(name, "DimMappingIsContainEnum_" + ordinal(), "epm-eb-common");
    }
}
