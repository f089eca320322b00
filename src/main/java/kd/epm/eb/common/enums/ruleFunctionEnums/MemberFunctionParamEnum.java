/*
 * Maps the member function parameter buttons to their codes, member keys and localized names, and
 * finds a constant by its code.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

public enum MemberFunctionParamEnum {
    BTN_DIMGROUP("BTN_DIMGROUP", "维度组合", "dimgroup"),
    BTN_STRINGFUN("BTN_STRINGFUN", "字符串函数", "stringfun"),
    BTN_FIXSTRING("BTN_FIXSTRING", "固定字符串", "fixstring");

    private final String code;
    private final String name;
    private final String memberKey;

    MemberFunctionParamEnum(String code, String name, String memberKey) {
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
        // The resource id is built from ordinal(), so reordering or inserting constants changes
        // which translated text each one loads.
        return ResManager.loadKDString(name, "MemberFunctionParamEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * Returns null when no constant has the code; a null code also gives null, since equals(null)
     * is false.
     */
    static MemberFunctionParamEnum of(String code) {
        for (MemberFunctionParamEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The key here is the code that getKey returns.
     */
    public static MemberFunctionParamEnum getEnumByKey(String key) {
        return of(key);
    }
}
