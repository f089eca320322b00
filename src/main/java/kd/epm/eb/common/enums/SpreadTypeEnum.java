/*
 * Two spread kinds, report "1" and view "2"; getIndex returns the code.
 */
package kd.epm.eb.common.enums;

public enum SpreadTypeEnum {
    SPREADTYPE_REPORT("1", "spreadtype report"),
    SPREADTYPE_VIEW("2", "spreadtype view");

    private final String code;
    private final String name;

    SpreadTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
