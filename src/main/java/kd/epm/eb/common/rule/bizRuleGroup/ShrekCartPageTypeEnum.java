/*
 * Lists the page sizes for Cartesian-product paging, each with an int value from 1 to 3 and a
 * Chinese label naming a hundred thousand, a million or ten million combinations.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

/**
 * 按笛卡尔积分页时每页的组合数
 */
public enum ShrekCartPageTypeEnum {
    ONE_HUNDRED_THOUSAND(1, "十万"),
    ONE_MILLION(2, "百万"),
    TEN_MILLION(3, "千万");

    private final int value;
    private final String name;

    ShrekCartPageTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 按值找；没有时为 null */
    public static ShrekCartPageTypeEnum getEnumByValue(int value) {
        // A linear scan over the constants: e.g. 2 gives ONE_MILLION, while 0 or 4 give null,
        // which callers must handle.
        for (ShrekCartPageTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
