// Stand-in for the suite's shared services: the states of a scheme notice sent to a receiving model.
package kd.epm.epbs.business.erp.enums;

public enum McSchemeNoticeStatusEnum {
    /** Not received yet. */
    NULL("0"),
    /** Received, waiting for the mapping to be confirmed. */
    WAIT_CONFIRM("1"),
    /** The mapping is being prepared. */
    NOT_CONFIRM("2"),
    /** Confirmed. */
    FINISH_CONFIRM("3");

    private final String code;

    McSchemeNoticeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
