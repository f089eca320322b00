/*
 * Maps an import type code ("1" cost items, "2" account subjects) to the base-data key of the
 * items and the key of their type, finding constants by code with a linear scan.
 */
package kd.epm.eb.common.enums;

public enum AccountSystemInportTypeEnum {
    COST_ITEMS("1", "cost items", "bd_expenseitem", "bd_expenseitem"),
    /**
     * Unlike COST_ITEMS, which uses one key for both, account subjects have separate item and type
     * keys.
     */
    ACCOUNT_SUBJECTS("2", "account subjects", "bd_accountview", "bd_accounttable");

    private final String code;
    private final String name;
    private final String baseDataKey;
    private final String typeBaseDataKey;

    AccountSystemInportTypeEnum(String code, String name, String baseDataKey, String typeBaseDataKey) {
        this.code = code;
        this.name = name;
        this.baseDataKey = baseDataKey;
        this.typeBaseDataKey = typeBaseDataKey;
    }

    public String getBaseDataKey() {
        return baseDataKey;
    }

    public String getTypeBaseDataKey() {
        return typeBaseDataKey;
    }

    /**
     * Scans values() in order, so of("2") gives ACCOUNT_SUBJECTS; an unknown or null code gives
     * null because code.equals(null) is false.
     */
    static AccountSystemInportTypeEnum of(String code) {
        for (AccountSystemInportTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Public entry to of, so callers must handle a null result.
     */
    public static AccountSystemInportTypeEnum getEnumByIndex(String index) {
        return of(index);
    }
}
