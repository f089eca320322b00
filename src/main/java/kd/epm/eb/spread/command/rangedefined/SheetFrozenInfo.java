/*
 * Holds the four freeze counts of a sheet: leading rows, leading columns, trailing rows and
 * trailing columns. The constructor sets them once and the getters only read them.
 */
package kd.epm.eb.spread.command.rangedefined;

/** The frozen rows and columns of a sheet (null counts unfreeze). */
public class SheetFrozenInfo {

    /**
     * The counts are boxed Integers so that any of them can be null; a caller that unboxes one
     * must check for null first, or unboxing throws a NullPointerException.
     */
    private Integer rowCount;
    private Integer colCount;
    private Integer trailingRowCount;
    private Integer trailingColCount;

    public SheetFrozenInfo(Integer rowCount, Integer colCount, Integer trailingRowCount, Integer trailingColCount) {
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.trailingRowCount = trailingRowCount;
        this.trailingColCount = trailingColCount;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public Integer getColCount() {
        return colCount;
    }

    public Integer getTrailingRowCount() {
        return trailingRowCount;
    }

    public Integer getTrailingColCount() {
        return trailingColCount;
    }



}
