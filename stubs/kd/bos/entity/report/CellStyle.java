// Stand-in for the host platform: the style of a cell of an entry or report grid: field, row and colours.
package kd.bos.entity.report;

import java.io.Serializable;

public class CellStyle implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private int row;
    private String foreColor;
    private String backColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "]" + (foreColor == null ? "" : " fore " + foreColor) + (backColor == null ? "" : " back " + backColor);
    }
}
