package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

public enum MemberFunctionParamEnum {
    BTN_DIMGROUP("BTN_DIMGROUP", "btn dimgroup", "btn_dimgroup"),
    BTN_STRINGFUN("BTN_STRINGFUN", "btn stringfun", "btn_stringfun"),
    BTN_FIXSTRING("BTN_FIXSTRING", "btn fixstring", "btn_fixstring");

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
        return ResManager.loadKDString(name, "MemberFunctionParamEnum_" + ordinal(), "epm-eb-common");
    }

    static MemberFunctionParamEnum of(String code) {
        for (MemberFunctionParamEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static MemberFunctionParamEnum getEnumByKey(String key) {
        return of(key);
    }
}
