package kd.epm.eb.spread.template.afix.multimanager;

public class AreaInfo {

    private int col_start;
    private MultiAreaManager multiAreaManager;
    private int relativecol;
    private int relativerow;
    private int row_start;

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
