// Stand-in for the host platform: a row of a filter grid: brackets, field, comparison, values and logic.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private String leftBracket;
    private String compareType;
    private String fieldName;
    private String rightBracket;
    private String logic;
    private List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic, List<FilterValue> value) {
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
