/*
 * One relation scope, TEMPLATE, coded "1", whose code getIndex returns.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum DimRelationScope {
    TEMPLATE("1", "template");

    private final String code;
    private final String name;

    DimRelationScope(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
