/*
 * Stores a sheet as a growable list of rows of cells, with null where a cell is missing. Each
 * cell's own row and column are kept in step with its place: setECell stamps them, and row or
 * column inserts and deletes renumber the grid. The max row and column counts are kept apart from
 * the grid. They start at 200 and 50, grow when a cell is set past them or a line is inserted, and
 * drop by one on delRow and delColumn. getRealMaxRows and getRealMaxCols measure the grid itself.
 * The style flag decides whether cells made on demand are StyleCell or plain ECell.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** The grid of a sheet: a list of rows, each a list of cells (null where a cell does not exist). */
public abstract class AbstractESheet implements ISheet, Serializable {

    private static final int DEFAULT_MAX_ROW = 200;
    private static final int DEFAULT_MAX_COL = 50;

    private String sheetName;
    private List<List<ECell>> table = new ArrayList<>();
    /**
     * This is the reported size, not the grid size: a sheet whose only cell is at (0,0) still
     * reports 200 rows and 50 columns.
     */
    private int maxRowCount = DEFAULT_MAX_ROW;
    private int maxColumnCount = DEFAULT_MAX_COL;
    private int dimRowStart;
    private int dimColStart;
    private int valueAreaRowStart;
    private int valueAreaColStart;
    private boolean isdatachanged;
    private boolean styleCell;
    private Map<String, Object> sheetDefaults = new LinkedHashMap<>();

    protected AbstractESheet() {
    }

    protected AbstractESheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public static int getDefaultMaxRow() {
        return DEFAULT_MAX_ROW;
    }

    public static int getDefaultMaxCol() {
        return DEFAULT_MAX_COL;
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public ECell getECell(Integer row, Integer col) {
        // A missing cell is created and stored, so reading through this method grows the grid;
        // getECellNotAdd looks without that side effect.
        ECell cell = getECellNotAdd(row, col);
        if (cell == null) {
            cell = styleCell ? new StyleCell(row, col) : new ECell(row, col);
            setECell(row, col, cell);
        }
        return cell;
    }

    @Override
    public ECell getECellNotAdd(Integer row, Integer col) {
        // Null, negative or past-the-end coordinates give null instead of throwing.
        if (row == null || col == null || row < 0 || col < 0 || row >= table.size()) {
            return null;
        }
        List<ECell> r = table.get(row);
        return r == null || col >= r.size() ? null : r.get(col);
    }

    @Override
    public void setECell(int row, int col, ECell cell) {
        // Pads with empty rows and null slots until the index exists. For example, setting (3,5)
        // on an empty sheet adds four rows and gives row 3 six slots. A null cell still pads and
        // can raise the max counts.
        while (table.size() <= row) {
            table.add(new ArrayList<>());
        }
        List<ECell> r = table.get(row);
        while (r.size() <= col) {
            r.add(null);
        }
        if (cell != null) {
            cell.setRowAndCol(row, col);
        }
        r.set(col, cell);
        maxRowCount = Math.max(maxRowCount, row + 1);
        maxColumnCount = Math.max(maxColumnCount, col + 1);
    }

    @Override
    public void setECellToNULL(int row, int col) {
        // The slot stays in place as null, so row lengths and the real sizes do not shrink.
        if (getECellNotAdd(row, col) != null) {
            table.get(row).set(col, null);
        }
    }

    @Override
    public List<ECell> getRow(int row) {
        List<ECell> cells = new ArrayList<>();
        if (row >= 0 && row < table.size()) {
            // Returns a new list of only the row's non-null cells, so list positions are not
            // column indexes.
            table.get(row).stream().filter(Objects::nonNull).forEach(cells::add);
        }
        return cells;
    }

    @Override
    public List<ECell> getCol(Integer col) {
        List<ECell> cells = new ArrayList<>(table.size());
        // Holds one entry per stored row, with null where that row has no cell in the column, so
        // list positions match row indexes.
        for (int r = 0; r < table.size(); r++) {
            cells.add(getECellNotAdd(r, col));
        }
        return cells;
    }

    @Override
    public List<List<ECell>> getTable() {
        // This is the live grid; changes made through it skip renumbering and the max counts.
        return table;
    }

    @Override
    public List<ECell> packageIntoECells() {
        List<ECell> cells = new ArrayList<>();
        iteratorECells(cells::add);
        return cells;
    }

    @Override
    public void iteratorECells(Consumer<ECell> action) {
        for (List<ECell> r : table) {
            if (r == null) {
                continue;
            }
            // Each row is copied before it is walked, so the action may set or add cells in that
            // row without a ConcurrentModificationException on it.
            for (ECell cell : new ArrayList<>(r)) {
                if (cell != null) {
                    action.accept(cell);
                }
            }
        }
    }

    @Override
    public void insertRow(int row, boolean copyBefore) {
        // Pads the table up to the insert point so the add at that index is in range.
        while (table.size() < row) {
            table.add(new ArrayList<>());
        }
        List<ECell> newRow = new ArrayList<>();
        // With copyBefore, the new row holds clones of the row above it; inserting at row 0 gives
        // an empty row.
        if (copyBefore && row > 0 && row - 1 < table.size()) {
            for (ECell c : table.get(row - 1)) {
                newRow.add(c == null ? null : ECell.cloneECell(c));
            }
        }
        table.add(row, newRow);
        // Cells at and below the insert point have moved down one, so their stored coordinates are
        // reset; this also stamps the clones.
        renumber();
        maxRowCount++;
    }

    @Override
    public void insertColumn(int col, boolean copyBefore) {
        for (List<ECell> r : table) {
            // Short rows are padded with nulls up to col, so both the add at col and the read of
            // col-1 stay in range.
            while (r.size() < col) {
                r.add(null);
            }
            // With copyBefore, each row gets a clone of the cell on its left, or null where there
            // is none.
            ECell copy = copyBefore && col > 0 && r.get(col - 1) != null ? ECell.cloneECell(r.get(col - 1)) : null;
            r.add(col, copy);
        }
        renumber();
        maxColumnCount++;
    }

    @Override
    public void delRow(Integer row) {
        if (row != null && row >= 0 && row < table.size()) {
            // The int cast makes this a remove by index, not a remove of an Integer object.
            table.remove((int) row);
            renumber();
        }
        // The counter drops by one even when the row was outside the table, and never goes below
        // zero.
        maxRowCount = Math.max(0, maxRowCount - 1);
    }

    @Override
    public void delColumn(Integer col) {
        if (col == null || col < 0) {
            return;
        }
        for (List<ECell> r : table) {
            if (col < r.size()) {
                r.remove((int) col);
            }
        }
        renumber();
        maxColumnCount = Math.max(0, maxColumnCount - 1);
    }

    /** Removes rows rowStart .. rowStart+count-1 within columns colStart..colEnd; cells below move up. */
    @Override
    public void delRangeRows(int colStart, int colEnd, int rowStart, int count) {
        int rows = table.size();
        for (int c = colStart; c <= colEnd; c++) {
            // Each cell takes the value from count rows below. With rowStart 2 and count 1, (3,c)
            // moves to (2,c) and (4,c) moves to (3,c). The last stored row gets null, because
            // reading past the table gives null. No row lists are removed.
            for (int r = rowStart; r < rows; r++) {
                ECell moved = getECellNotAdd(r + count, c);
                // Slots where both cells are null are skipped, so no padding is added. setECell
                // also stamps the moved cell with its new place.
                if (moved != null || getECellNotAdd(r, c) != null) {
                    setECell(r, c, moved);
                }
            }
        }
    }

    /** Removes columns colStart .. colStart+count-1 within rows rowStart..rowEnd; cells on the right move left. */
    @Override
    public void delRangeCols(int rowStart, int rowEnd, int colStart, int count) {
        for (int r = rowStart; r <= rowEnd && r < table.size(); r++) {
            int cols = table.get(r).size();
            // Uses the same shift as delRangeRows, along each row in the range. Reads past a row's
            // end give null, so the last count non-null slots of each row are cleared.
            for (int c = colStart; c < cols; c++) {
                ECell moved = getECellNotAdd(r, c + count);
                if (moved != null || getECellNotAdd(r, c) != null) {
                    setECell(r, c, moved);
                }
            }
        }
    }

    @Override
    public void clear() {
        // Only the grid and the changed flag are reset; max counts, start positions and defaults
        // are kept.
        table.clear();
        isdatachanged = false;
    }

    private void renumber() {
        for (int r = 0; r < table.size(); r++) {
            List<ECell> row = table.get(r);
            for (int c = 0; c < row.size(); c++) {
                if (row.get(c) != null) {
                    row.get(c).setRowAndCol(r, c);
                }
            }
        }
    }

    @Override
    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    @Override
    public int getMaxColumnCount() {
        return maxColumnCount;
    }

    public void setMaxColumnCount(int maxColumnCount) {
        this.maxColumnCount = maxColumnCount;
    }

    /** The number of rows that hold cells. */
    @Override
    public int getRealMaxRows() {
        // Counts stored row lists, including empty ones added as padding.
        return table.size();
    }

    /** The number of columns that hold cells (the widest row). */
    @Override
    public int getRealMaxCols() {
        int max = 0;
        for (List<ECell> r : table) {
            // Padding nulls count, so a row padded out to column 5 counts as six columns.
            max = Math.max(max, r.size());
        }
        return max;
    }

    @Override
    public int getDimRowStart() {
        return dimRowStart;
    }

    public void setDimRowStart(int dimRowStart) {
        this.dimRowStart = dimRowStart;
    }

    @Override
    public int getDimColStart() {
        return dimColStart;
    }

    public void setDimColStart(int dimColStart) {
        this.dimColStart = dimColStart;
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    public void setValueAreaRowStart(int valueAreaRowStart) {
        this.valueAreaRowStart = valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    public void setValueAreaColStart(int valueAreaColStart) {
        this.valueAreaColStart = valueAreaColStart;
    }

    @Override
    public boolean isIsdatachanged() {
        return isdatachanged;
    }

    @Override
    public void setIsdatachanged(boolean isdatachanged) {
        this.isdatachanged = isdatachanged;
    }

    public Map<String, Object> getSheetDefaults() {
        return sheetDefaults;
    }

    @Override
    public void setSheetDefaults(Map<String, Object> sheetDefaults) {
        // A null argument is replaced by an empty map, so getSheetDefaults never returns null.
        this.sheetDefaults = sheetDefaults == null ? new LinkedHashMap<>() : sheetDefaults;
    }

    public boolean isStyleCell() {
        return styleCell;
    }

    @Override
    public void setStyleCell(boolean styleCell) {
        this.styleCell = styleCell;
    }
}
