package kd.epm.eb.business.rpa.model;

/**
 * One mapped cell: the JQ cell ("[row,col]") and the report cell ("row#col").
 */
public class CellMapping {

    private String value;
    private String ebCell;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEbCell() {
        return ebCell;
    }

    public void setEbCell(String ebCell) {
        this.ebCell = ebCell;
    }
}
