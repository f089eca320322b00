/*
 * Lists the paging modes of rule calculation with int values 0 to 2 and Chinese labels; getValue
 * reports the value field, which is kept apart from the constant's ordinal.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

/**
 * 规则计算的分页方式
 */
public enum ShrekPageTypeEnum {
    NOT_PAGE(0, "不分页"),
    ENTITY_PAGE(1, "按组织分页"),
    CART_PAGE(2, "按笛卡尔积分页");

    private final int value;
    private final String name;

    ShrekPageTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
