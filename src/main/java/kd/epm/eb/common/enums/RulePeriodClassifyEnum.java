/*
 * Lists the levels a model's periods can be detailed to (month, quarter or half year), coded "1"
 * to "3". getIndex gives the code, getName a localized label, and valueOfName maps a label or a
 * constant name back to its value.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RulePeriodClassifyEnum {
    IS_DETAIL_TO_MONTH("1", "is detail to month"),
    IS_DETAIL_TO_QUARTER("2", "is detail to quarter"),
    IS_DETAIL_TO_HALF_YEAR("3", "is detail to half year");

    private final String code;
    private final String name;

    RulePeriodClassifyEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    public String getName() {
        // The resource key ends in the ordinal, so reordering the constants would make each one
        // read another's label.
        return ResManager.loadKDString(name, "RulePeriodClassifyEnum_" + ordinal(), "epm-eb-common");
    }

    /** The value whose name is the given one, or null. */
    public static RulePeriodClassifyEnum valueOfName(String name) {
        for (RulePeriodClassifyEnum e : values()) {
            // Either the localized label or the constant name, such as "IS_DETAIL_TO_QUARTER",
            // matches, ignoring case; a null name matches neither, so the method yields null.
            if (e.getName().equalsIgnoreCase(name) || e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
