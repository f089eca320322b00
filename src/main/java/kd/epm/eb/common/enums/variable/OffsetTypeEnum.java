/*
 * Kinds of offset for a variable: self-adapting or year offset. getKey returns the upper-case
 * code, e.g. "YEAR_OFFSET".
 */
package kd.epm.eb.common.enums.variable;

public enum OffsetTypeEnum {
    SELF_ADAPTION("SELF_ADAPTION", "self adaption"),
    YEAR_OFFSET("YEAR_OFFSET", "year offset");

    private final String code;
    private final String name;

    OffsetTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getKey() {
        return code;
    }
}
