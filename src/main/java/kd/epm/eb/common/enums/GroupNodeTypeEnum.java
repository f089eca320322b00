/*
 * Group node states coded by the Integer values 1 to 3; getIndex returns the boxed code, so
 * compare it with equals, not ==.
 */
package kd.epm.eb.common.enums;

public enum GroupNodeTypeEnum {
    COLLAPSE(1, "collapse"),
    EXPEND(2, "expend"),
    NONE(3, "none");

    private final Integer code;
    private final String name;

    GroupNodeTypeEnum(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getIndex() {
        return code;
    }
}
