/*
 * A single field constant whose code, "FIELD_MONEY", matches its name and is read through
 * getField.
 */
package kd.epm.eb.common.enums;

public enum FacTabFieldDefEnum {
    FIELD_MONEY("FIELD_MONEY", "field money");

    private final String code;
    private final String name;

    FacTabFieldDefEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getField() {
        return code;
    }
}
