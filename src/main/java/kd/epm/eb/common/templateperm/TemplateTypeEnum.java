/*
 * Two template kinds whose getCode returns "budget" or "apply".
 */
package kd.epm.eb.common.templateperm;

public enum TemplateTypeEnum {
    BUDGET("budget"),
    APPLY("apply");

    private final String number;

    TemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getCode() {
        return number;
    }
}
