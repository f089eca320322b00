/*
 * One preset metric, Money, coded "1"; no accessor exposes its code or name.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum PreMetricEnum {
    Money("1", "money");

    private final String code;
    private final String name;

    PreMetricEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
