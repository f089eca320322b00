/*
 * Three states whose codes "0", "1" and "2" follow the declaration order; codes are strings, so
 * comparing with stored values uses equals, not ordinal.
 */
package kd.epm.eb.common.rule.execute;

/**
 * 规则执行日志的状态
 */
public enum RuleExecuteLogStatusEnum {
    EXECUTING("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    RuleExecuteLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
