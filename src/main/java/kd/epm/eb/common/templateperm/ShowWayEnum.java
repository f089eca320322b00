/*
 * A single display way whose getCode returns "template_show".
 */
package kd.epm.eb.common.templateperm;

public enum ShowWayEnum {
    TEMPLATE_SHOW("template_show");

    private final String number;

    ShowWayEnum(String number) {
        this.number = number;
    }

    public String getCode() {
        return number;
    }
}
