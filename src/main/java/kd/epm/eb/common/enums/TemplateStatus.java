/*
 * Two template states, published "1" and interim "2", whose code getValue returns.
 */
package kd.epm.eb.common.enums;

public enum TemplateStatus {
    PUBLISH("1", "publish"),
    INTERIM("2", "interim");

    private final String code;
    private final String name;

    TemplateStatus(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }
}
