package kd.epm.eb.business.erp.enums;

/**
 * Tip of a received base-data row: new, or already received before.
 */
public enum OtherTipEnum {
    ADDNEW("1"),
    RECEIVED("2");

    private final String code;

    OtherTipEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
