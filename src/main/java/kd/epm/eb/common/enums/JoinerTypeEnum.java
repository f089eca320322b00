/*
 * Each joiner type maps a code to a separator sign: "1" none, "2" hyphen and "3" underscore.
 */
package kd.epm.eb.common.enums;

public enum JoinerTypeEnum {
    CENTER_LINE("2", "center line", "-"),
    NO("1", "no", ""),
    UNDER_LINE("3", "under line", "_");

    private final String code;
    private final String name;
    private final String sign;

    JoinerTypeEnum(String code, String name, String sign) {
        this.code = code;
        this.name = name;
        this.sign = sign;
    }

    public String getIndex() {
        return code;
    }

    static JoinerTypeEnum of(String code) {
        for (JoinerTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * An unknown or null index gives an empty sign, the same as NO, so the result can be joined
     * without a null check; getSignByIndex("3") gives "_".
     */
    public static String getSignByIndex(String index) {
        JoinerTypeEnum e = of(index);
        return e == null ? "" : e.sign;
    }
}
