/*
 * Three execute types with codes "0" to "2" in declaration order; the codes are strings and are
 * matched with equals.
 */
package kd.epm.eb.common.rule.execute;

/**
 * 规则执行的类型
 */
public enum RuleExecuteTypeEnum {
    NORMAL("0"),
    DEPEN("1"),
    REPEAT_CALC("2");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
