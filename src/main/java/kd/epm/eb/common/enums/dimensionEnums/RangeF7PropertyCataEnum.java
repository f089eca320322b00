/*
 * Maps the codes 1 to 4 to four categories, each with a lower-case name; a lookup by code returns
 * null when no category matches.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum RangeF7PropertyCataEnum {
    Member("1", "member"),
    Property("2", "property"),
    Var("3", "var"),
    SysVar("4", "sysvar");

    private final String code;
    private final String name;

    RangeF7PropertyCataEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }

    public static RangeF7PropertyCataEnum ofIndex(String value) {
        return of(value);
    }

    /**
     * ofIndex delegates here; a null index gives null, since equals is called on the constant's
     * code.
     */
    public static RangeF7PropertyCataEnum of(String index) {
        for (RangeF7PropertyCataEnum e : values()) {
            if (e.code.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
