/*
 * Two trigger events, budget table submit "1" and preparing check "2"; no accessor exposes them.
 */
package kd.epm.eb.common.enums;

public enum TriggerEventEnum {
    BUDGET_TABLE_SUBMIT("1", "budget table submit"),
    PREPARING_CHECK("2", "preparing check");

    private final String code;
    private final String name;

    TriggerEventEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
