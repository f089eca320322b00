/*
 * Areas of a template layout: column, row and page. getNumber returns the upper-case code such as
 * "ROW".
 */
package kd.epm.eb.common.enums.template;

public enum TemplateAreaEnum {
    COL("COL", "col"),
    ROW("ROW", "row"),
    PAGE("PAGE", "page");

    private final String code;
    private final String name;

    TemplateAreaEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }
}
