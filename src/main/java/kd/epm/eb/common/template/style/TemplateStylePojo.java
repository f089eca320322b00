package kd.epm.eb.common.template.style;

import java.io.Serializable;

public class TemplateStylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long idLong;
    private String nameString;
    private String numberString;
    private RowPojo rowPojo;
    private ColumnPojo columnPojo;
    private CellPojo cellPojo;
    private boolean defaultBoolean;

    public long getIdLong() {
        return idLong;
    }

    public void setIdLong(long idLong) {
        this.idLong = idLong;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public RowPojo getRowPojo() {
        return rowPojo;
    }

    public void setRowPojo(RowPojo rowPojo) {
        this.rowPojo = rowPojo;
    }

    public ColumnPojo getColumnPojo() {
        return columnPojo;
    }

    public void setColumnPojo(ColumnPojo columnPojo) {
        this.columnPojo = columnPojo;
    }

    public CellPojo getCellPojo() {
        return cellPojo;
    }

    public void setCellPojo(CellPojo cellPojo) {
        this.cellPojo = cellPojo;
    }

    public void setDefaultBoolean(boolean defaultBoolean) {
        this.defaultBoolean = defaultBoolean;
    }
}
