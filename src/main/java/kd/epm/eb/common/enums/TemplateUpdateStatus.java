package kd.epm.eb.common.enums;

/** The outcome of updating a template's version. */
public enum TemplateUpdateStatus {
    SUCCEED("1"), FAILED("0");

    private final String value;

    TemplateUpdateStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
