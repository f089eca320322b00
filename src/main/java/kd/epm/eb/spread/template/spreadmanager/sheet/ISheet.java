package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** A sheet of the spread: a grid of cells, rows and columns counted from 0. */
public interface ISheet {

    String getSheetName();

    /** The cell at row, col; created (and kept) when missing. */
    ECell getECell(Integer row, Integer col);

    /** The cell at row, col, or null when there is none. */
    ECell getECellNotAdd(Integer row, Integer col);

    void setECell(int row, int col, ECell cell);

    void setECellToNULL(int row, int col);

    List<ECell> getRow(int row);

    List<ECell> getCol(Integer col);

    List<List<ECell>> getTable();

    /** Every cell that exists, row by row. */
    List<ECell> packageIntoECells();

    void iteratorECells(Consumer<ECell> action);

    void insertRow(int row, boolean copyBefore);

    void insertColumn(int col, boolean copyBefore);

    void delRow(Integer row);

    void delColumn(Integer col);

    void delRangeRows(int colStart, int colEnd, int rowStart, int count);

    void delRangeCols(int rowStart, int rowEnd, int colStart, int count);

    void clear();

    int getMaxRowCount();

    int getMaxColumnCount();

    int getRealMaxRows();

    int getRealMaxCols();

    int getDimRowStart();

    int getDimColStart();

    int getValueAreaRowStart();

    int getValueAreaColStart();

    boolean isIsdatachanged();

    void setIsdatachanged(boolean changed);

    void setSheetDefaults(Map<String, Object> defaults);

    void setStyleCell(boolean styleCell);
}
