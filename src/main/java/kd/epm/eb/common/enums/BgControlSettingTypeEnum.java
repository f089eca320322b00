/*
 * Budget control setting types whose code equals the constant name, each with a Chinese default
 * name that ResManager localizes with the code as the key.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BgControlSettingTypeEnum {
    QUARTER_ADDUP("QUARTER_ADDUP", "季度累计"),
    YEAR_MODEL_ADDIP("YEAR_MODEL_ADDIP", "年度体系累计"),
    MONTH("MONTH", "月"),
    YEAR("YEAR", "年"),
    QUARTER("QUARTER", "季度"),
    HALFYEAR("HALFYEAR", "半年"),
    WHOLE_PERIOD("WHOLE_PERIOD", "全期间"),
    MONTH_ADDUP("MONTH_ADDUP", "月累计"),
    MONTH_MODEL_ADDUP("MONTH_MODEL_ADDUP", "月体系累计"),
    HALFYEAR_ADDUP("HALFYEAR_ADDUP", "半年累计"),
    MONTH_HALFYEAR_ADDUP("MONTH_HALFYEAR_ADDUP", "月半年累计"),
    MONTH_QUARTER_ADDUP("MONTH_QUARTER_ADDUP", "月季度累计");

    private final String code;
    private final String name;

    BgControlSettingTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }

    /** The control period of the setting, in the user's language. */
    public String getName() {
        // The resource id is built from the code, not the ordinal, so reordering the constants
        // keeps the ids stable, for example BgControlSettingTypeEnum_MONTH.
        return ResManager.loadKDString(name, "BgControlSettingTypeEnum_" + code, "epm-eb-common");
    }

    /**
     * True only for the four month-based accumulating types; QUARTER_ADDUP, HALFYEAR_ADDUP,
     * YEAR_MODEL_ADDIP and null all give false.
     */
    public static boolean isMonthAddUp(String number) {
        return MONTH_ADDUP.code.equals(number) || MONTH_MODEL_ADDUP.code.equals(number)
                || MONTH_QUARTER_ADDUP.code.equals(number) || MONTH_HALFYEAR_ADDUP.code.equals(number);
    }
}
