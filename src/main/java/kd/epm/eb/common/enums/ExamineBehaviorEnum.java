/*
 * Examine behaviors by code, postil "1" and hint "2"; getAlias returns the alias, which is Chinese
 * text for POSTIL and equals the name for HINT.
 */
package kd.epm.eb.common.enums;

public enum ExamineBehaviorEnum {
    POSTIL("1", "postil", "要求批注"),
    HINT("2", "hint", "hint");

    private final String code;
    private final String name;
    private final String alias;

    ExamineBehaviorEnum(String code, String name, String alias) {
        this.code = code;
        this.name = name;
        this.alias = alias;
    }

    public String getValue() {
        return code;
    }

    public String getAlias() {
        return alias;
    }
}
