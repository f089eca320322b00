/*
 * Data types a metric can hold, coded "1" to "6"; the lookups accept the code as a string or an
 * int.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum MetricDataTypeEnum {
    CURRENCY("1", "currency"),
    RATE("2", "rate"),
    NONMONETARY("3", "nonmonetary"),
    ENUM("4", "enum"),
    DATE("5", "date"),
    TEXT("6", "text");

    private final String code;
    private final String name;

    MetricDataTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    static MetricDataTypeEnum of(String code) {
        for (MetricDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static MetricDataTypeEnum getByIndex(int index) {
        // The int is turned into its decimal code, so 4 finds ENUM, while 0 or 7 find nothing.
        return of(String.valueOf(index));
    }

    public static MetricDataTypeEnum getByIndex(String index) {
        return of(index);
    }

    /** Whether metrics of the type hold numbers. */
    public static boolean isNumber(String index) {
        // Only the currency, rate and non-monetary codes ("1" to "3") count as numbers; enum,
        // date, text, unknown and null codes do not.
        return CURRENCY.code.equals(index) || RATE.code.equals(index) || NONMONETARY.code.equals(index);
    }
}
