/*
 * Maps the period codes "1" to "4" (year, half-year, quarter, month) to their Chinese names.
 * getNameByValue returns null for an unknown or null code.
 */
package kd.epm.eb.common.regularreport.enums;

public enum PeriodTypeEnum {
    YEAR("1", "年"),
    HALF_YEAR("2", "半年"),
    QUARTER("3", "季"),
    MONTH("4", "月");

    private final String code;
    private final String name;

    PeriodTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public static String getNameByValue(String value) {
        for (PeriodTypeEnum e : values()) {
            if (e.code.equals(value)) {
                return e.name;
            }
        }
        return null;
    }
}
