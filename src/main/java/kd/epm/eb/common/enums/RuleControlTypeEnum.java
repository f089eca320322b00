package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RuleControlTypeEnum {
    CONTROL_HALF_YEAR("1", "control half year"),
    CONTROL_YEAR("2", "control year"),
    CONTROL_QUARTER("3", "control quarter"),
    TOTAL_QUARTER("4", "total quarter");

    private final String code;
    private final String name;

    RuleControlTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "RuleControlTypeEnum_" + ordinal(), "epm-eb-common");
    }

    /** The value whose name is the given one, or null. */
    public static RuleControlTypeEnum valueOfName(String name) {
        for (RuleControlTypeEnum e : values()) {
            if (e.getName().equalsIgnoreCase(name) || e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }
}
