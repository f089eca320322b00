/*
 * Two operation keys, report revoke "1" and submit after a report rejection "2", read through
 * getCode.
 */
package kd.epm.eb.common.enums;

public enum OperateKeyEnum {
    REPORT_REVOKE("1", "report revoke"),
    REPORTREJECT_SUBMIT("2", "reportreject submit");

    private final String code;
    private final String name;

    OperateKeyEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
