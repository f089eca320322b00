/*
 * Two kinds of view group node, a group "1" and a dimension "2"; getIndex returns the code.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum ViewGroupTypeEnum {
    GROUP("1", "group"),
    DIM("2", "dim");

    private final String code;
    private final String name;

    ViewGroupTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getIndex() {
        return code;
    }
}
