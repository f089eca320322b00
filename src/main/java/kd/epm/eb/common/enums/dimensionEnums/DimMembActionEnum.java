/*
 * Member actions of a dimension tree, each keyed by its upper-case name; getActionEnumByKey maps a
 * key back to its action.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimMembActionEnum {
    EDIT("EDIT", "edit"),
    ADDCHILD("ADDCHILD", "addchild"),
    DELETE("DELETE", "delete"),
    ADDAGAIN("ADDAGAIN", "addagain"),
    MOVEUP("MOVEUP", "moveup"),
    MOVEDOWN("MOVEDOWN", "movedown"),
    PASTE("PASTE", "paste"),
    CUT("CUT", "cut");

    private final String code;
    private final String name;

    DimMembActionEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getKey() {
        return code;
    }

    static DimMembActionEnum of(String code) {
        for (DimMembActionEnum e : values()) {
            // The match is case-sensitive, so "edit" finds nothing and, like null, yields null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    public static DimMembActionEnum getActionEnumByKey(String value) {
        return of(value);
    }
}
