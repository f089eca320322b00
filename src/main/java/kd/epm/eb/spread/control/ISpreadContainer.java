package kd.epm.eb.spread.control;

import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/** The commands a plug-in sends to the spread control of its form. */
public interface ISpreadContainer {

    void callbackAction(String arg0);

    void closeToolbar();


    void deleteContextMenuItems(String... items);

    void deleteRowCol(List<Integer> arg0, List<Integer> arg1);

    void endProxy();

    void getRangeStyles(List<Object> arg0, String arg1, String arg2);

    void getSpreadJson(String arg0);

    void hideShowContextMenuItems(List<MenuItem> arg0, List<MenuItem> arg1);

    void insertRowCol(Object arg0, Object arg1, boolean arg2);

    void rebuildSpread(String arg0);

    void rebuildSpreadDoNotRecalculateAfterLoad(Object arg0);

    void resetCell(List<CellArea> arg0);

    void setCellStyle(List<AreasStyle> arg0);

    void setColumnsVisible(List<Integer> arg0, boolean arg1);

    void setFListCells(List<ECell> arg0, boolean arg1, boolean arg2, boolean arg3);

    /** The same, the last flag off. */
    default void setFListCells(List<ECell> cells, boolean lock, boolean clear) {
        setFListCells(cells, lock, clear, false);
    }

    void setFListCellsByCol(Object arg0, boolean arg1, boolean arg2);

    void setFListCellsByRow(Object arg0, boolean arg1, boolean arg2);

    void setRowsAutoFit(List<Integer> arg0);

    void setRowsVisible(List<Integer> arg0, boolean arg1);

    void setSpan(List<CellArea> arg0);

    void setWorkbookOptions(WorkbookOptions arg0);

    void unlockCells(List<CellArea> arg0);

    void updateCellValue(List<Map<String,Object>> arg0);

    void updateCellValue2(List<ECell> arg0);

    void hideContextMenuItems(List<?> hide, List<?> show);

    void lockToolbarItems(List<?> lock, List<?> unlock);

    void hideContextMenuItemsByKey(List<String> hide, List<String> show);

    void insertRowsBelow(int row, int count, boolean copyStyle);

    void lockSheets(List<String> sheetNames);

    void clearRowCellTags3(int row, int count, int startCol, int endCol);

    void addContextMenuItems(String key, String text, ContextMenuWorkArea workArea);

    void fieldDeleteRowCol(Object... args);

    void fieldInsertRowCol(Object... args);

    void setSelections(CellArea area);

    void setSelections(CellArea area, boolean notify);

    void setLookupData(ECell cell, List<?> items);

    void setGroupColNode(Collection<?> nodes);

    void expandRowOrColOutlines(int level, boolean isRow, int index, boolean expand);

    void setRowsHeight(Object rows, int height);

    void setFListCellArea(List<CellArea> areas, boolean lock, boolean clear);

    void lockECells(List<ECell> cells);

    void exportExcelFile(Object... args);

    void appendRowCols(int rows, int cols);

    void setRowColumnOutlines(int count, int index, int level, boolean isRow, boolean hide);

    void setFormula(Object formulas);

    void setColsAutoFit(List<Integer> cols);

    void insertColsAfter(int col, int count, boolean copyStyle);

    void getRowsHeight(Object rows, String callback);

    void getColumnsWidth(Object cols, String callback);

    void getOutlineColumnNode(int level, String callback);

    void frozenSheet(SheetFrozenInfo info);

    void clearColCellTags3(int col, int count, int startRow, int endRow);

    void clearCellsStyle(List<CellArea> areas);

    /** Sets (or removes) the comments of cells: maps with "r", "c", "comment" and "show". */
    void setCellsComment(List<Map<String, Object>> comments);

    /** Sets (or removes) the tags of cells: maps with "r", "c", "tag" and "type". */
    void setCellsTag(List<Map<String, Object>> tags);
}
