/*
 * Names the three kinds of second operand a Concat rule can take: a dimension group, a string
 * function or a fixed string. Each has a button-style code, a display name and a memberKey that
 * equals one of the FunctionItemEnum keys dimgroup2, stringfun2 and fixstring2.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

public enum DimGroup2ParamEnum {
    BTN_STRINGFUN2("BTN_STRINGFUN2", "字符串函数", "stringfun2"),
    BTN_DIMGROUP2("BTN_DIMGROUP2", "维度组合", "dimgroup2"),
    BTN_FIXSTRING2("BTN_FIXSTRING2", "固定字符串", "fixstring2");

    private final String code;
    private final String name;
    private final String memberKey;

    DimGroup2ParamEnum(String code, String name, String memberKey) {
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
        // The resource key is "DimGroup2ParamEnum_" plus the ordinal, so moving a constant changes
        // which localized entry it reads.
        return ResManager.loadKDString(name, "DimGroup2ParamEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * Exact, case-sensitive match on the code; for example "btn_dimgroup2" gives null. A null code
     * also gives null.
     */
    static DimGroup2ParamEnum of(String code) {
        for (DimGroup2ParamEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static DimGroup2ParamEnum getEnumByKey(String key) {
        return of(key);
    }
}
