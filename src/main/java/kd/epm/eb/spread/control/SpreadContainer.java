/*
 * Each command method forwards to invoke with a method name spelled as a string literal and its
 * own arguments in the same order, so renaming a Java method does not rename the command sent.
 * invoke asks the view for its IClientViewProxy on every call and passes the control key, the name
 * and the argument array. With a null view or no proxy, the command is dropped without error.
 * DataSpreadContainer and POISpreadContainer pass a null view and override some commands to keep
 * results locally.
 */
package kd.epm.eb.spread.control;

import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Sends commands to the spread control of a form: each call becomes a method call on the control
 * (key, method, arguments) through the view's client proxy.
 */
public class SpreadContainer implements ISpreadContainer {

    /**
     * May be null. Then every command becomes a no-op, which the form-less subclasses rely on.
     */
    private final IFormView view;
    /**
     * Identifies the spread control on the form and is sent as the first value of every control
     * call.
     */
    private final String key;

    public SpreadContainer(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public String getKey() {
        return key;
    }

    /** Calls a method of the spread control on the client. */
    protected void invoke(String method, Object... args) {
        if (view == null) {
            return;
        }
        // Looked up on each call rather than kept, so the container holds only the view.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        if (proxy != null) {
            // args travel as one array, so the control receives them in the order each command
            // lists them.
            proxy.invokeControlMethod(key, method, args);
        }
    }

    @Override
    public void callbackAction(String actionId) {
        invoke("callbackAction", actionId);
    }

    @Override
    public void clearRowCellTags3(int row, int rowCount, int colStart, int colEnd) {
        invoke("clearRowCellTags3", row, rowCount, colStart, colEnd);
    }

    @Override
    public void closeToolbar() {
        invoke("closeToolbar");
    }

    @Override
    public void deleteContextMenuItems(String... items) {
        // A String[] is taken as invoke's Object[] as it is, not wrapped, so each key arrives as
        // its own argument. No keys gives an empty argument list.
        invoke("deleteContextMenuItems", items);
    }

    @Override
    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        invoke("deleteRowCol", rows, cols);
    }

    @Override
    public void endProxy() {
        invoke("endProxy");
    }

    @Override
    public void getRangeStyles(List<Object> ranges, String sheetIndex, String callbackId) {
        invoke("getRangeStyles", ranges, sheetIndex, callbackId);
    }

    @Override
    public void getSpreadJson(String callbackId) {
        invoke("getSpreadJson", callbackId);
    }

    @Override
    public void hideContextMenuItems(List<?> hideItems, List<?> showItems) {
        invoke("hideContextMenuItems", hideItems, showItems);
    }

    @Override
    public void hideContextMenuItemsByKey(List<String> hideKeys, List<String> showKeys) {
        invoke("hideContextMenuItemsByKey", hideKeys, showKeys);
    }

    @Override
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {
        invoke("hideShowContextMenuItems", hideItems, showItems);
    }

    @Override
    public void insertRowCol(Object rows, Object cols, boolean keepStyle) {
        invoke("insertRowCol", rows, cols, keepStyle);
    }

    @Override
    public void insertRowsBelow(int row, int count, boolean keepStyle) {
        // keepStyle here is the interface's copyStyle, sent as the third argument.
        invoke("insertRowsBelow", row, count, keepStyle);
    }

    @Override
    public void lockSheets(List<String> sheetNames) {
        invoke("lockSheets", sheetNames);
    }

    @Override
    public void lockToolbarItems(List<?> unlockItems, List<?> lockItems) {
        invoke("lockToolbarItems", unlockItems, lockItems);
    }

    @Override
    public void rebuildSpread(String spreadJson) {
        invoke("rebuildSpread", spreadJson);
    }

    @Override
    public void rebuildSpreadDoNotRecalculateAfterLoad(Object spreadJson) {
        invoke("rebuildSpreadDoNotRecalculateAfterLoad", spreadJson);
    }

    @Override
    public void resetCell(List<CellArea> cells) {
        invoke("resetCell", cells);
    }

    @Override
    public void setCellStyle(List<AreasStyle> styles) {
        invoke("setCellStyle", styles);
    }

    @Override
    public void setColumnsVisible(List<Integer> cols, boolean visible) {
        // POISpreadContainer overrides this command, setRowsVisible and setSpan to act on its
        // sheet instead.
        invoke("setColumnsVisible", cols, visible);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean showList, boolean editable, boolean multiSelect) {
        // The interface's three-flag default lands here with multiSelect false.
        invoke("setFListCells", cells, showList, editable, multiSelect);
    }

    @Override
    public void setFListCellsByCol(Object cells, boolean showList, boolean editable) {
        invoke("setFListCellsByCol", cells, showList, editable);
    }

    @Override
    public void setFListCellsByRow(Object cells, boolean showList, boolean editable) {
        invoke("setFListCellsByRow", cells, showList, editable);
    }

    @Override
    public void setRowsAutoFit(List<Integer> rows) {
        invoke("setRowsAutoFit", rows);
    }

    @Override
    public void setRowsVisible(List<Integer> rows, boolean visible) {
        invoke("setRowsVisible", rows, visible);
    }

    @Override
    public void setSpan(List<CellArea> spans) {
        invoke("setSpan", spans);
    }

    @Override
    public void setWorkbookOptions(WorkbookOptions workbookOptions) {
        invoke("setWorkbookOptions", workbookOptions);
    }

    @Override
    public void unlockCells(List<CellArea> cells) {
        invoke("unlockCells", cells);
    }

    @Override
    public void updateCellValue(List<Map<String,Object>> cellValues) {
        // DataSpreadContainer and POISpreadContainer override both value commands to store or
        // write the values rather than send them.
        invoke("updateCellValue", cellValues);
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        invoke("updateCellValue2", cells);
    }

    @Override
    public void addContextMenuItems(String key, String text, ContextMenuWorkArea workArea) {
        invoke("addContextMenuItems", key, text, workArea);
    }

    @Override
    public void addContextMenuItems(String key, String text, List<Map<String, String>> subMenus, ContextMenuWorkArea workArea) {
        // Both overloads call the control method of the same name. This one puts subMenus before
        // workArea, so workArea moves from the third argument to the fourth.
        invoke("addContextMenuItems", key, text, subMenus, workArea);
    }

    @Override
    public void fieldDeleteRowCol(Object... args) {
        // As with deleteContextMenuItems, the args array is handed on as it is, so the caller's
        // arguments reach the control unchanged in count and order.
        invoke("fieldDeleteRowCol", args);
    }

    @Override
    public void fieldInsertRowCol(Object... args) {
        // Same unwrapped hand-over as fieldDeleteRowCol.
        invoke("fieldInsertRowCol", args);
    }

    @Override
    public void setSelections(CellArea area) {
        invoke("setSelections", area);
    }

    @Override
    public void setSelections(CellArea area, boolean notify) {
        // Same control method as the one-argument form, with notify added as a second argument.
        invoke("setSelections", area, notify);
    }

    @Override
    public void setLookupData(ECell cell, List<?> items) {
        invoke("setLookupData", cell, items);
    }

    @Override
    public void setGroupColNode(Collection<?> nodes) {
        invoke("setGroupColNode", nodes);
    }

    @Override
    public void expandRowOrColOutlines(int level, boolean isRow, int index, boolean expand) {
        invoke("expandRowOrColOutlines", level, isRow, index, expand);
    }

    @Override
    public void setRowsHeight(Object rows, int height) {
        invoke("setRowsHeight", rows, height);
    }

    @Override
    public void setFListCellArea(List<CellArea> areas, boolean lock, boolean clear) {
        invoke("setFListCellArea", areas, lock, clear);
    }

    @Override
    public void lockECells(List<ECell> cells) {
        invoke("lockECells", cells);
    }

    @Override
    public void exportExcelFile(Object... args) {
        // args are handed on unwrapped, like fieldDeleteRowCol.
        invoke("exportExcelFile", args);
    }

    @Override
    public void appendRowCols(int rows, int cols) {
        invoke("appendRowCols", rows, cols);
    }

    @Override
    public void setRowColumnOutlines(int count, int index, int level, boolean isRow, boolean hide) {
        invoke("setRowColumnOutlines", count, index, level, isRow, hide);
    }

    @Override
    public void setFormula(Object formulas) {
        invoke("setFormula", formulas);
    }

    @Override
    public void setColsAutoFit(List<Integer> cols) {
        invoke("setColsAutoFit", cols);
    }

    @Override
    public void insertColsAfter(int col, int count, boolean copyStyle) {
        invoke("insertColsAfter", col, count, copyStyle);
    }

    @Override
    public void getRowsHeight(Object rows, String callback) {
        invoke("getRowsHeight", rows, callback);
    }

    @Override
    public void getColumnsWidth(Object cols, String callback) {
        invoke("getColumnsWidth", cols, callback);
    }

    @Override
    public void getOutlineColumnNode(int level, String callback) {
        invoke("getOutlineColumnNode", level, callback);
    }

    @Override
    public void frozenSheet(SheetFrozenInfo info) {
        invoke("frozenSheet", info);
    }

    @Override
    public void clearColCellTags3(int col, int count, int startRow, int endRow) {
        invoke("clearColCellTags3", col, count, startRow, endRow);
    }

    @Override
    public void clearCellsStyle(List<CellArea> areas) {
        invoke("clearCellsStyle", areas);
    }

    @Override
    public void setCellsComment(List<Map<String, Object>> comments) {
        invoke("setCellsComment", comments);
    }

    @Override
    public void setCellsTag(List<Map<String, Object>> tags) {
        invoke("setCellsTag", tags);
    }
}
