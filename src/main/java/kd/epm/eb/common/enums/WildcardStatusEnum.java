/*
 * Whether a wildcard is present: "0" for none and "1" for present; getIndex returns the code.
 */
package kd.epm.eb.common.enums;

public enum WildcardStatusEnum {
    NONE_WILDCARD("0", "none wildcard"),
    HAVE_WILDCARD("1", "have wildcard");

    private final String code;
    private final String name;

    WildcardStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
