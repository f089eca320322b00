package kd.epm.eb.business.erp.enums;

/**
 * Status of a receive batch: just received, or saved by the user.
 */
public enum ReceiveStatusEnum {
    INIT("0"),
    SAVED("1");

    private final String code;

    ReceiveStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
