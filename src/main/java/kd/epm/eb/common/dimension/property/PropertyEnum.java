/*
 * Names three property kinds, list, date and text, with the codes "1" to "3" that getType returns.
 * Nothing here maps a code back to its constant.
 */
package kd.epm.eb.common.dimension.property;

public enum PropertyEnum {
    LIST("1", "列表"),
    DATE("2", "日期"),
    TEXT("3", "文本");

    private final String code;
    private final String name;

    PropertyEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getType() {
        return code;
    }
}
