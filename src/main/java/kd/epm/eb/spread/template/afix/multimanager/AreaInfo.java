package kd.epm.eb.spread.template.afix.multimanager;

/** Where a cell of the report lies in one of its areas. */
public class AreaInfo {

    private int col_start;
    private MultiAreaManager multiAreaManager;
    private int relativecol;
    private int relativerow;
    private int row_start;

    public AreaInfo() {
    }

    /** A cell of an area: the area, where its sheet starts on the report's sheet, and the cell's place on the area's sheet. */
    public AreaInfo(MultiAreaManager multiAreaManager, int rowStart, int colStart, int relativerow, int relativecol) {
        this.multiAreaManager = multiAreaManager;
        this.row_start = rowStart;
        this.col_start = colStart;
        this.relativerow = relativerow;
        this.relativecol = relativecol;
    }

    public int getCol_start() {
        return col_start;
    }

    public MultiAreaManager getMultiAreaManager() {
        return multiAreaManager;
    }

    public int getRelativecol() {
        return relativecol;
    }

    public int getRelativerow() {
        return relativerow;
    }

    public int getRow_start() {
        return row_start;
    }
}
