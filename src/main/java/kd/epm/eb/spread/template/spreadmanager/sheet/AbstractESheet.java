package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.List;

public abstract class AbstractESheet implements ISheet {

    private Object col;
    private Object dimColStart;
    private Object dimRowStart;
    private Object eCell;
    private Object eCellNotAdd;
    private Object maxColumnCount;
    private Object maxRowCount;
    private Object realMaxCols;
    private Object realMaxRows;
    private Object row;
    private Object table;
    private Object valueAreaColStart;
    private Object valueAreaRowStart;
    private boolean isdatachanged;
    private int eCellToNULL;

    public Object clear() {
        throw new UnsupportedOperationException("clear");
    }

    public Object delColumn(Integer arg0) {
        throw new UnsupportedOperationException("delColumn");
    }

    public Object delRow(Integer arg0) {
        throw new UnsupportedOperationException("delRow");
    }

    public List<ECell> getCol(Integer arg0) {
        throw new UnsupportedOperationException("getCol");
    }

    public static Object getDefaultMaxCol() {
        throw new UnsupportedOperationException("getDefaultMaxCol");
    }

    public static Object getDefaultMaxRow() {
        throw new UnsupportedOperationException("getDefaultMaxRow");
    }

    public Object getDimColStart() {
        return dimColStart;
    }

    public Object getDimRowStart() {
        return dimRowStart;
    }

    public ECell getECell(Integer arg0, Integer arg1) {
        throw new UnsupportedOperationException("getECell");
    }

    public ECell getECellNotAdd(Integer arg0, Integer arg1) {
        throw new UnsupportedOperationException("getECellNotAdd");
    }

    public Object getMaxColumnCount() {
        return maxColumnCount;
    }

    public Object getMaxRowCount() {
        return maxRowCount;
    }

    public Object getRealMaxCols() {
        return realMaxCols;
    }

    public Object getRealMaxRows() {
        return realMaxRows;
    }

    public List<ECell> getRow(int arg0) {
        throw new UnsupportedOperationException("getRow");
    }

    public Object getTable() {
        return table;
    }

    public Object getValueAreaColStart() {
        return valueAreaColStart;
    }

    public Object getValueAreaRowStart() {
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
}
