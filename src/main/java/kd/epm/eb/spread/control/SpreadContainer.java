package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class SpreadContainer implements ISpreadContainer {

    private Object rangeStyles;
    private String spreadJson;
    private List<AreasStyle> cellStyle = new ArrayList<>();
    private List<Integer> columnsVisible = new ArrayList<>();
    private List<ECell> fListCells = new ArrayList<>();
    private Object fListCellsByCol;
    private Object fListCellsByRow;
    private List<Integer> rowsAutoFit = new ArrayList<>();
    private List<Integer> rowsVisible = new ArrayList<>();
    private List<CellArea> span = new ArrayList<>();
    private WorkbookOptions workbookOptions;

    public void callbackAction(String arg0) {
        throw new UnsupportedOperationException("callbackAction");
    }

    public void clearRowCellTags3(int arg0, int arg1, int arg2, int arg3) {
        throw new UnsupportedOperationException("clearRowCellTags3");
    }

    public void closeToolbar() {
        throw new UnsupportedOperationException("closeToolbar");
    }

    public void deleteContextMenuItems(String arg0) {
        throw new UnsupportedOperationException("deleteContextMenuItems");
    }

    public void deleteContextMenuItems(String arg0, String arg1, String arg2, String arg3) {
        throw new UnsupportedOperationException("deleteContextMenuItems");
    }

    public void deleteRowCol(List<Integer> arg0, List<Integer> arg1) {
        throw new UnsupportedOperationException("deleteRowCol");
    }

    public void endProxy() {
        throw new UnsupportedOperationException("endProxy");
    }

    public Object getRangeStyles(List<Object> arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("getRangeStyles");
    }

    public String getSpreadJson(String arg0) {
        throw new UnsupportedOperationException("getSpreadJson");
    }

    public void hideContextMenuItems(List<Object> arg0, List<ContextMenuItemsEnum> arg1) {
        throw new UnsupportedOperationException("hideContextMenuItems");
    }

    public void hideContextMenuItemsByKey(List<String> arg0, List<String> arg1) {
        throw new UnsupportedOperationException("hideContextMenuItemsByKey");
    }

    public void hideShowContextMenuItems(List<MenuItem> arg0, List<MenuItem> arg1) {
        throw new UnsupportedOperationException("hideShowContextMenuItems");
    }

    public void insertRowCol(Object arg0, Object arg1, boolean arg2) {
        throw new UnsupportedOperationException("insertRowCol");
    }

    public void insertRowsBelow(int arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("insertRowsBelow");
    }

    public void lockSheets(List<String> arg0) {
        throw new UnsupportedOperationException("lockSheets");
    }

    public void lockToolbarItems(List<Object> arg0, List<ToolBarItemsEnum> arg1) {
        throw new UnsupportedOperationException("lockToolbarItems");
    }

    public void rebuildSpread(String arg0) {
        throw new UnsupportedOperationException("rebuildSpread");
    }

    public void rebuildSpreadDoNotRecalculateAfterLoad(Object arg0) {
        throw new UnsupportedOperationException("rebuildSpreadDoNotRecalculateAfterLoad");
    }

    public void resetCell(List<CellArea> arg0) {
        throw new UnsupportedOperationException("resetCell");
    }

    public void setCellStyle(List<AreasStyle> arg0) {
        this.cellStyle = arg0;
    }

    public void setColumnsVisible(List<Integer> arg0, boolean arg1) {
        throw new UnsupportedOperationException("setColumnsVisible");
    }

    public void setFListCells(List<ECell> arg0, boolean arg1, boolean arg2, boolean arg3) {
        throw new UnsupportedOperationException("setFListCells");
    }

    public void setFListCellsByCol(Object arg0, boolean arg1, boolean arg2) {
        throw new UnsupportedOperationException("setFListCellsByCol");
    }

    public void setFListCellsByRow(Object arg0, boolean arg1, boolean arg2) {
        throw new UnsupportedOperationException("setFListCellsByRow");
    }

    public void setRowsAutoFit(List<Integer> arg0) {
        this.rowsAutoFit = arg0;
    }

    public void setRowsVisible(List<Integer> arg0, boolean arg1) {
        throw new UnsupportedOperationException("setRowsVisible");
    }

    public void setSpan(List<CellArea> arg0) {
        this.span = arg0;
    }

    public void setWorkbookOptions(WorkbookOptions arg0) {
        this.workbookOptions = arg0;
    }

    public void unlockCells(List<CellArea> arg0) {
        throw new UnsupportedOperationException("unlockCells");
    }

    public void updateCellValue(List<Map<String,Object>> arg0) {
        throw new UnsupportedOperationException("updateCellValue");
    }

    public void updateCellValue2(List<ECell> arg0) {
        throw new UnsupportedOperationException("updateCellValue2");
    }
}
