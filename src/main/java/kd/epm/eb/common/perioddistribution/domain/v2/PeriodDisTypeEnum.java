/*
 * Lists the two distribution types, each with a lookup code and a display name.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

public enum PeriodDisTypeEnum {
    average("average", "平均分配"),
    rate("rate", "按比例分配");

    private final String code;
    private final String name;

    PeriodDisTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * An exact, case-sensitive code match; null or an unknown code such as "Rate" returns null.
     */
    public static PeriodDisTypeEnum getByValueString(String value) {
        for (PeriodDisTypeEnum e : values()) {
            if (e.code.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
