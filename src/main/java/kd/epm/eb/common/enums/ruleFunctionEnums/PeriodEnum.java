/*
 * Maps each specified period of the year-value function to a code and a localized name. The codes
 * are M01 to M12, Q1 to Q4, H1, H2 and FY. Lookup by code goes through getEnumByKey.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

/** 年度值取数的指定期间：月、季、半年、全年 */
public enum PeriodEnum {
    M01("M01", "1月"),
    M02("M02", "2月"),
    M03("M03", "3月"),
    M04("M04", "4月"),
    M05("M05", "5月"),
    M06("M06", "6月"),
    M07("M07", "7月"),
    M08("M08", "8月"),
    M09("M09", "9月"),
    M10("M10", "10月"),
    M11("M11", "11月"),
    M12("M12", "12月"),
    Q1("Q1", "第一季度"),
    Q2("Q2", "第二季度"),
    Q3("Q3", "第三季度"),
    Q4("Q4", "第四季度"),
    H1("H1", "上半年"),
    H2("H2", "下半年"),
    FY("FY", "全年");

    private final String code;
    private final String name;

    PeriodEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getKey() {
        return code;
    }

    /**
     * The default text is the Chinese name, under "PeriodEnum_" plus the ordinal, so the order of
     * the constants fixes their resource keys.
     */
    public String getName() {
        return ResManager.loadKDString(name, "PeriodEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * Case-sensitive exact match on the code; "m01" or null gives null.
     */
    static PeriodEnum of(String code) {
        for (PeriodEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static PeriodEnum getEnumByKey(String key) {
        return of(key);
    }
}
