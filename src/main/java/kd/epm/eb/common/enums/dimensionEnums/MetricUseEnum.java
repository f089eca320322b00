/*
 * Uses of a metric, coded "1" to "5", each with a calculation rule: empty for preparing, "diff"
 * for the year-on-year and chain differences, and "rate" for their rates. getMetricUseByIndex maps
 * a code back to its use.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum MetricUseEnum {
    Prepare("1", "prepare", ""),
    YearOnYearDiff("2", "year on year diff", "diff"),
    YearOnYearRate("3", "year on year rate", "rate"),
    ChainDiff("4", "chain diff", "diff"),
    ChainRate("5", "chain rate", "rate");

    private final String code;
    private final String name;
    private final String calcRule;

    MetricUseEnum(String code, String name, String calcRule) {
        this.code = code;
        this.name = name;
        this.calcRule = calcRule;
    }

    public String getIndex() {
        return code;
    }

    public String getCalcRule() {
        return calcRule;
    }

    static MetricUseEnum of(String code) {
        for (MetricUseEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static MetricUseEnum getMetricUseByIndex(String index) {
        return of(index);
    }

    /** Whether a metric of the use is a rate. */
    public static boolean metricIsRate(String index) {
        MetricUseEnum e = of(index);
        // The result depends on the rule, not the code: "3" and "5" give true, while "1", "2", "4"
        // and unknown codes give false.
        return e != null && "rate".equals(e.calcRule);
    }
}
