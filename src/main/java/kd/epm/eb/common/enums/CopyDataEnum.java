/*
 * States of a data copy run by code: failed "1", executing "2", success "3" and cancel "4", read
 * through getIndex.
 */
package kd.epm.eb.common.enums;

public enum CopyDataEnum {
    FAILED("1", "failed"),
    EXECUTING("2", "executing"),
    SUCCESS("3", "success"),
    CANCEL("4", "cancel");

    private final String code;
    private final String name;

    CopyDataEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
