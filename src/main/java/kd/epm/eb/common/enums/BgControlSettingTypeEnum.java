package kd.epm.eb.common.enums;

public enum BgControlSettingTypeEnum {
    QUARTER_ADDUP("QUARTER_ADDUP", "quarter addup"),
    YEAR_MODEL_ADDIP("YEAR_MODEL_ADDIP", "year model addip"),
    MONTH("MONTH", "month"),
    YEAR("YEAR", "year"),
    QUARTER("QUARTER", "quarter"),
    HALFYEAR("HALFYEAR", "halfyear"),
    WHOLE_PERIOD("WHOLE_PERIOD", "whole period"),
    MONTH_ADDUP("MONTH_ADDUP", "month addup"),
    MONTH_MODEL_ADDUP("MONTH_MODEL_ADDUP", "month model addup"),
    HALFYEAR_ADDUP("HALFYEAR_ADDUP", "halfyear addup"),
    MONTH_HALFYEAR_ADDUP("MONTH_HALFYEAR_ADDUP", "month halfyear addup"),
    MONTH_QUARTER_ADDUP("MONTH_QUARTER_ADDUP", "month quarter addup");

    private final String code;
    private final String name;

    BgControlSettingTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }

    public static boolean isMonthAddUp(String number) {
        return MONTH_ADDUP.code.equals(number) || MONTH_MODEL_ADDUP.code.equals(number)
                || MONTH_QUARTER_ADDUP.code.equals(number) || MONTH_HALFYEAR_ADDUP.code.equals(number);
    }
}
