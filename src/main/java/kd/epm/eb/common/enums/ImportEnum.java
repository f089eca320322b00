/*
 * Import types by code: add-and-update "1", cover "2" and new "3".
 */
package kd.epm.eb.common.enums;

public enum ImportEnum {
    IMPORTTYPE_ADDANDUPADTA("1", "importtype addandupadta"),
    IMPORTTYPE_COVER("2", "importtype cover"),
    IMPORTTYPE_NEW("3", "importtype new");

    private final String code;
    private final String name;

    ImportEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    /**
     * A linear scan; an unknown or null code such as "0" gives null.
     */
    static ImportEnum of(String code) {
        for (ImportEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Public entry to of, so callers must check for null.
     */
    public static ImportEnum getEnum(String index) {
        return of(index);
    }
}
