package kd.epm.eb.business.erp.enums;

/**
 * Tip of a received template row: its number must be changed, or was changed.
 */
public enum TemplateTipEnum {
    NEED_MODIFY("2"),
    MODIFIED("3");

    private final String code;

    TemplateTipEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
