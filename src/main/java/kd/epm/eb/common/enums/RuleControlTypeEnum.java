package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a control rule controls its budget (eb_bgcontrolrulemain.controltype): by the month, the
 * quarter, the year, month by month added up, quarter by quarter added up, or by the half year.
 * A model detailed to quarters has no month types (1, 4), one detailed to half years no month or
 * quarter types (1, 4, 2, 5).
 */
public enum RuleControlTypeEnum {
    CONTROL_MONTH("1", "月度控制"),
    CONTROL_QUARTER("2", "季度控制"),
    CONTROL_YEAR("3", "年度控制"),
    TOTAL_MONTH("4", "月度累计控制"),
    TOTAL_QUARTER("5", "季度累计控制"),
    CONTROL_HALF_YEAR("6", "半年度控制");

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
