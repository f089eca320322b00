/*
 * Names the three kinds of parameter the Date rule function takes. Each has a lookup code, a
 * display name and a memberKey that equals a FunctionItemEnum key from the Date function's items:
 * Date to datetime, CurrMember to memberfun, BudgetPeriod to period.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

public enum DateFunctionParamEnum {
    Date("Date", "日期", "datetime"),
    CurrMember("CurrMember", "当前成员", "memberfun"),
    BudgetPeriod("BudgetPeriod", "预算期间", "period");

    private final String code;
    private final String name;
    private final String memberKey;

    DateFunctionParamEnum(String code, String name, String memberKey) {
        this.code = code;
        this.name = name;
        this.memberKey = memberKey;
    }

    public String getKey() {
        return code;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public String getName() {
        // The Chinese name is passed as the default text, under a key built from the ordinal, so
        // inserting or reordering constants changes which resource entry each constant reads.
        return ResManager.loadKDString(name, "DateFunctionParamEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * Matches the code exactly and case-sensitively. An unknown code or null gives null.
     */
    static DateFunctionParamEnum of(String code) {
        for (DateFunctionParamEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static DateFunctionParamEnum getEnumByKey(String key) {
        return of(key);
    }
}
