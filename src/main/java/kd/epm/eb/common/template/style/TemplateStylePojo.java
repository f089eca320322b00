/*
 * Serializable style scheme that groups a row, a column and a cell style with an id, a name, a
 * number and a default flag. Equality and hash use only the three nested styles, each compared by
 * its own value equality.
 */
package kd.epm.eb.common.template.style;

import java.io.Serializable;
import java.util.Objects;

public class TemplateStylePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so it reads 0 until setIdLong is called.
     */
    private long idLong;
    private String nameString;
    private String numberString;
    private RowPojo rowPojo;
    private ColumnPojo columnPojo;
    private CellPojo cellPojo;
    /**
     * Not part of equality or hash, so it can differ between schemes that compare equal.
     */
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

    /** The same style: rows, columns and cells alike (whatever the scheme is named). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TemplateStylePojo)) {
            return false;
        }
        TemplateStylePojo other = (TemplateStylePojo) o;
        // Two schemes with different ids or numbers but the same row, column and cell styles are
        // equal, so a Set of schemes keeps only one of them.
        return Objects.equals(rowPojo, other.rowPojo)
                && Objects.equals(columnPojo, other.columnPojo)
                && Objects.equals(cellPojo, other.cellPojo);
    }

    @Override
    public int hashCode() {
        // Hashes the same three objects that equals compares, each through its own hashCode; null
        // parts are allowed.
        return Objects.hash(rowPojo, columnPojo, cellPojo);
    }
}
