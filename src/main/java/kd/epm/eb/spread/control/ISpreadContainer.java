/*
 * Declares every command a report can send to a spread, as void methods. Those that ask for data,
 * such as getSpreadJson or getRowsHeight, take a callback id or name instead of returning
 * anything. SpreadContainer implements all of them by forwarding each one to the form's control
 * under its own method name. DataSpreadContainer and POISpreadContainer extend SpreadContainer and
 * override the value commands, plus visibility and spans in the POI case, to keep results without
 * a form.
 */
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

    void callbackAction(String actionId);

    void closeToolbar();


    /**
     * The keys are varargs. SpreadContainer sends each key as a separate argument of the control
     * call.
     */
    void deleteContextMenuItems(String... items);

    void deleteRowCol(List<Integer> rows, List<Integer> cols);

    void endProxy();

    /**
     * sheetIndex is a String, not an int, and nothing is returned: the callback id goes along with
     * the ranges.
     */
    void getRangeStyles(List<Object> ranges, String sheetIndex, String callbackId);

    void getSpreadJson(String callbackId);

    void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems);

    void insertRowCol(Object rows, Object cols, boolean keepStyle);

    void rebuildSpread(String spreadJson);

    void rebuildSpreadDoNotRecalculateAfterLoad(Object spreadJson);

    void resetCell(List<CellArea> cells);

    void setCellStyle(List<AreasStyle> styles);

    void setColumnsVisible(List<Integer> cols, boolean visible);

    void setFListCells(List<ECell> cells, boolean showList, boolean editable, boolean multiSelect);

    /** The same, a single choice. */
    default void setFListCells(List<ECell> cells, boolean showList, boolean editable) {
        setFListCells(cells, showList, editable, false);
    }

    void setFListCellsByCol(Object cells, boolean showList, boolean editable);

    void setFListCellsByRow(Object cells, boolean showList, boolean editable);

    void setRowsAutoFit(List<Integer> rows);

    void setRowsVisible(List<Integer> rows, boolean visible);

    void setSpan(List<CellArea> spans);

    void setWorkbookOptions(WorkbookOptions workbookOptions);

    void unlockCells(List<CellArea> cells);

    /**
     * Each map holds a row under "r", a column under "c" and a value under "v". These are the keys
     * that DataSpreadContainer and POISpreadContainer read.
     */
    void updateCellValue(List<Map<String,Object>> cellValues);

    /**
     * The same command as updateCellValue, but with ECell objects. The two local implementations
     * read each cell's row, column and value.
     */
    void updateCellValue2(List<ECell> cells);

    void hideContextMenuItems(List<?> hide, List<?> show);

    void lockToolbarItems(List<?> lock, List<?> unlock);

    void hideContextMenuItemsByKey(List<String> hide, List<String> show);

    void insertRowsBelow(int row, int count, boolean copyStyle);

    void lockSheets(List<String> sheetNames);

    void clearRowCellTags3(int row, int count, int startCol, int endCol);

    void addContextMenuItems(String key, String text, ContextMenuWorkArea workArea);

    /** A context menu item with sub items (each a map of "key" and "text"). */
    void addContextMenuItems(String key, String text, List<Map<String, String>> subMenus, ContextMenuWorkArea workArea);

    /**
     * The arguments are untyped. SpreadContainer forwards them as separate arguments in the
     * caller's order, and nothing here checks their count or types.
     */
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

    /**
     * The method returns nothing. The callback string is sent along with the rows.
     */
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
