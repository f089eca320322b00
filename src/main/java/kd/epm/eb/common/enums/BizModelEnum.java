/*
 * A single business model constant whose number is its own name, read through getNumber.
 */
package kd.epm.eb.common.enums;

public enum BizModelEnum {
    AUNNALBUDGET("AUNNALBUDGET", "aunnalbudget");

    private final String code;
    private final String name;

    BizModelEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getNumber() {
        return code;
    }
}
