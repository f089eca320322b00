package kd.epm.eb.common.pojo;

import java.util.Map;

public class CellPojo {
    private Map<String, String> dimensionAndMemberStringMap;
    private String valueString;

    public CellPojo() {
    }

    /** A cell of the cube: its members (dimension to member) and its value as text. */
    public CellPojo(Map<String, String> dimensionAndMemberStringMap, String valueString) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
        this.valueString = valueString;
    }

    public Map<String, String> getDimensionAndMemberStringMap() {
        return dimensionAndMemberStringMap;
    }

    public String getValueString() {
        return valueString;
    }
}
