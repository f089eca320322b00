/*
 * Groups rule functions by kind, each with a lower-case code used for lookup and a name used as
 * default localized text. RuleFunctionEnum tags each function with one of these groups; All is
 * treated by its filter as every group.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.bos.dataentity.resource.ResManager;

public enum RuleFunctionTypeEnum {
    Finance("finance", "finance"),
    All("all", "all"),
    String("string", "string"),
    All级别的函数("All级别的函数", "all级别的函数"),
    Member("member", "member"),
    Date("date", "date"),
    Logic("logic", "logic"),
    Math("math", "math");

    private final String code;
    private final String name;

    RuleFunctionTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getKey() {
        return code;
    }

    public String getName() {
        // The resource key is "RuleFunctionTypeEnum_" plus the ordinal, so the constant order must
        // stay fixed for existing translations.
        return ResManager.loadKDString(name, "RuleFunctionTypeEnum_" + ordinal(), "epm-eb-common");
    }

    /**
     * Matches the code exactly and with case, so "Finance" gives null and "finance" gives Finance.
     */
    static RuleFunctionTypeEnum of(String code) {
        for (RuleFunctionTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static RuleFunctionTypeEnum getEnumByKey(String key) {
        return of(key);
    }
}
