package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.List;
import java.util.Map;

public abstract class AbstractESheet implements ISheet {

    private List<ECell> col;
    private int dimColStart;
    private int dimRowStart;
    private ECell eCell;
    private ECell eCellNotAdd;
    private int maxColumnCount;
    private int maxRowCount;
    private int realMaxCols;
    private int realMaxRows;
    private List<ECell> row;
    private String sheetName;
    private List<List<ECell>> table;
    private int valueAreaColStart;
    private int valueAreaRowStart;
    private boolean isdatachanged;
    private int eCellToNULL;
    private Map<String,Object> sheetDefaults;
    private boolean styleCell;

    public Object clear() {
        throw new UnsupportedOperationException("clear");
    }

    public Object delColumn(Integer arg0) {
        throw new UnsupportedOperationException("delColumn");
    }

    public Object delRangeCols(int arg0, int arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("delRangeCols");
    }

    public Object delRangeRows(int arg0, int arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("delRangeRows");
    }

    public Object delRow(Integer arg0) {
        throw new UnsupportedOperationException("delRow");
    }

    public List<ECell> getCol(Integer arg0) {
        throw new UnsupportedOperationException("getCol");
    }

    public static int getDefaultMaxCol() {
        throw new UnsupportedOperationException("getDefaultMaxCol");
    }

    public static int getDefaultMaxRow() {
        throw new UnsupportedOperationException("getDefaultMaxRow");
    }

    public int getDimColStart() {
        return dimColStart;
    }

    public int getDimRowStart() {
        return dimRowStart;
    }

    public ECell getECell(Integer arg0, Integer arg1) {
        throw new UnsupportedOperationException("getECell");
    }

    public ECell getECellNotAdd(Integer arg0, Integer arg1) {
        throw new UnsupportedOperationException("getECellNotAdd");
    }

    public int getMaxColumnCount() {
        return maxColumnCount;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public int getRealMaxCols() {
        return realMaxCols;
    }

    public int getRealMaxRows() {
        return realMaxRows;
    }

    public List<ECell> getRow(int arg0) {
        throw new UnsupportedOperationException("getRow");
    }

    public String getSheetName() {
        return sheetName;
    }

    public List<List<ECell>> getTable() {
        return table;
    }

    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    public Object insertColumn(int arg0, boolean arg1) {
        throw new UnsupportedOperationException("insertColumn");
    }

    public Object insertRow(int arg0, boolean arg1) {
        throw new UnsupportedOperationException("insertRow");
    }

    public boolean isIsdatachanged() {
        return isdatachanged;
    }

    public Object iteratorECells(Object arg0) {
        throw new UnsupportedOperationException("iteratorECells");
    }

    public List<ECell> packageIntoECells() {
        throw new UnsupportedOperationException("packageIntoECells");
    }

    public void setECell(int arg0, int arg1, ECell arg2) {
        throw new UnsupportedOperationException("setECell");
    }

    public void setECellToNULL(int arg0, int arg1) {
        throw new UnsupportedOperationException("setECellToNULL");
    }

    public void setIsdatachanged(boolean arg0) {
        this.isdatachanged = arg0;
    }

    public void setSheetDefaults(Map<String,Object> arg0) {
        this.sheetDefaults = arg0;
    }

    public void setStyleCell(boolean arg0) {
        this.styleCell = arg0;
    }
}
