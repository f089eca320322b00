/*
 * Attachment kinds: a template coded "1" or a cell coded "2", read back through getValue.
 */
package kd.epm.eb.common.enums;

public enum AttachementTypeEnum {
    TEMPLATE("1", "template"),
    CELL("2", "cell");

    private final String code;
    private final String name;

    AttachementTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }
}
