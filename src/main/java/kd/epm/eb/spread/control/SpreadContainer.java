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

    private final IFormView view;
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
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        if (proxy != null) {
            proxy.invokeControlMethod(key, method, args);
        }
    }

    @Override
    public void callbackAction(String arg0) {
        invoke("callbackAction", arg0);
    }

    @Override
    public void clearRowCellTags3(int arg0, int arg1, int arg2, int arg3) {
        invoke("clearRowCellTags3", arg0, arg1, arg2, arg3);
    }

    @Override
    public void closeToolbar() {
        invoke("closeToolbar");
    }

    @Override
    public void deleteContextMenuItems(String... items) {
        invoke("deleteContextMenuItems", items);
    }

    @Override
    public void deleteRowCol(List<Integer> arg0, List<Integer> arg1) {
        invoke("deleteRowCol", arg0, arg1);
    }

    @Override
    public void endProxy() {
        invoke("endProxy");
    }

    @Override
    public void getRangeStyles(List<Object> arg0, String arg1, String arg2) {
        invoke("getRangeStyles", arg0, arg1, arg2);
    }

    @Override
    public void getSpreadJson(String arg0) {
        invoke("getSpreadJson", arg0);
    }

    @Override
    public void hideContextMenuItems(List<?> arg0, List<?> arg1) {
        invoke("hideContextMenuItems", arg0, arg1);
    }

    @Override
    public void hideContextMenuItemsByKey(List<String> arg0, List<String> arg1) {
        invoke("hideContextMenuItemsByKey", arg0, arg1);
    }

    @Override
    public void hideShowContextMenuItems(List<MenuItem> arg0, List<MenuItem> arg1) {
        invoke("hideShowContextMenuItems", arg0, arg1);
    }

    @Override
    public void insertRowCol(Object arg0, Object arg1, boolean arg2) {
        invoke("insertRowCol", arg0, arg1, arg2);
    }

    @Override
    public void insertRowsBelow(int arg0, int arg1, boolean arg2) {
        invoke("insertRowsBelow", arg0, arg1, arg2);
    }

    @Override
    public void lockSheets(List<String> arg0) {
        invoke("lockSheets", arg0);
    }

    @Override
    public void lockToolbarItems(List<?> arg0, List<?> arg1) {
        invoke("lockToolbarItems", arg0, arg1);
    }

    @Override
    public void rebuildSpread(String arg0) {
        invoke("rebuildSpread", arg0);
    }

    @Override
    public void rebuildSpreadDoNotRecalculateAfterLoad(Object arg0) {
        invoke("rebuildSpreadDoNotRecalculateAfterLoad", arg0);
    }

    @Override
    public void resetCell(List<CellArea> arg0) {
        invoke("resetCell", arg0);
    }

    @Override
    public void setCellStyle(List<AreasStyle> arg0) {
        invoke("setCellStyle", arg0);
    }

    @Override
    public void setColumnsVisible(List<Integer> arg0, boolean arg1) {
        invoke("setColumnsVisible", arg0, arg1);
    }

    @Override
    public void setFListCells(List<ECell> arg0, boolean arg1, boolean arg2, boolean arg3) {
        invoke("setFListCells", arg0, arg1, arg2, arg3);
    }

    @Override
    public void setFListCellsByCol(Object arg0, boolean arg1, boolean arg2) {
        invoke("setFListCellsByCol", arg0, arg1, arg2);
    }

    @Override
    public void setFListCellsByRow(Object arg0, boolean arg1, boolean arg2) {
        invoke("setFListCellsByRow", arg0, arg1, arg2);
    }

    @Override
    public void setRowsAutoFit(List<Integer> arg0) {
        invoke("setRowsAutoFit", arg0);
    }

    @Override
    public void setRowsVisible(List<Integer> arg0, boolean arg1) {
        invoke("setRowsVisible", arg0, arg1);
    }

    @Override
    public void setSpan(List<CellArea> arg0) {
        invoke("setSpan", arg0);
    }

    @Override
    public void setWorkbookOptions(WorkbookOptions arg0) {
        invoke("setWorkbookOptions", arg0);
    }

    @Override
    public void unlockCells(List<CellArea> arg0) {
        invoke("unlockCells", arg0);
    }

    @Override
    public void updateCellValue(List<Map<String,Object>> arg0) {
        invoke("updateCellValue", arg0);
    }

    @Override
    public void updateCellValue2(List<ECell> arg0) {
        invoke("updateCellValue2", arg0);
    }

    @Override
    public void addContextMenuItems(String key, String text, ContextMenuWorkArea workArea) {
        invoke("addContextMenuItems", key, text, workArea);
    }

    @Override
    public void fieldDeleteRowCol(Object... args) {
        invoke("fieldDeleteRowCol", args);
    }

    @Override
    public void fieldInsertRowCol(Object... args) {
        invoke("fieldInsertRowCol", args);
    }

    @Override
    public void setSelections(CellArea area) {
        invoke("setSelections", area);
    }

    @Override
    public void setSelections(CellArea area, boolean notify) {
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
