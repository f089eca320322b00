/*
 * How a title is split: none, left or right. getType returns the stored codes "1", "2" and "3".
 */
package kd.epm.eb.common.enums.template;

public enum TitleSplitTypeEnum {
    NONE("1", "none"),
    LEFT("2", "left"),
    RIGHT("3", "right");

    private final String code;
    private final String name;

    TitleSplitTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getType() {
        return code;
    }
}
