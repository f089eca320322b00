package kd.epm.eb.spread.control;

import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class SpreadContainer implements ISpreadContainer {

    private Object rangeStyles;
    private String spreadJson;
    private List<AreasStyle> cellStyle;
    private List<ECell> fListCells;
    private List<Integer> rowsVisible;
    private List<CellArea> span;

    public Object callbackAction(String arg0) {
        throw new UnsupportedOperationException("callbackAction");
    }

    public Object deleteContextMenuItems(String[] arg0) {
        throw new UnsupportedOperationException("deleteContextMenuItems");
    }

    public Object deleteContextMenuItems(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10) {
        throw new UnsupportedOperationException("deleteContextMenuItems");
    }

    public Object deleteRowCol(List<Integer> arg0, List<Integer> arg1) {
        throw new UnsupportedOperationException("deleteRowCol");
    }

    public Object endProxy() {
        throw new UnsupportedOperationException("endProxy");
    }

    public Object getRangeStyles(List<Object> arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("getRangeStyles");
    }

    public String getSpreadJson(String arg0) {
        throw new UnsupportedOperationException("getSpreadJson");
    }

    public Object hideContextMenuItems(List<Object> arg0, List<ContextMenuItemsEnum> arg1) {
        throw new UnsupportedOperationException("hideContextMenuItems");
    }

    public Object hideContextMenuItemsByKey(List<String> arg0, List<String> arg1) {
        throw new UnsupportedOperationException("hideContextMenuItemsByKey");
    }

    public Object insertRowCol(Object arg0, Object arg1, boolean arg2) {
        throw new UnsupportedOperationException("insertRowCol");
    }

    public Object insertRowsBelow(int arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("insertRowsBelow");
    }

    public Object rebuildSpread(String arg0) {
        throw new UnsupportedOperationException("rebuildSpread");
    }

    public Object resetCell(List<CellArea> arg0) {
        throw new UnsupportedOperationException("resetCell");
    }

    public void setCellStyle(List<AreasStyle> arg0) {
        this.cellStyle = arg0;
    }

    public void setFListCells(List<ECell> arg0, boolean arg1, boolean arg2, boolean arg3) {
        throw new UnsupportedOperationException("setFListCells");
    }

    public void setRowsVisible(List<Integer> arg0, boolean arg1) {
        throw new UnsupportedOperationException("setRowsVisible");
    }

    public void setSpan(List<CellArea> arg0) {
        this.span = arg0;
    }

    public Object unlockCells(List<CellArea> arg0) {
        throw new UnsupportedOperationException("unlockCells");
    }

    public Object updateCellValue(List<Map<String,Object>> arg0) {
        throw new UnsupportedOperationException("updateCellValue");
    }

    public Object updateCellValue2(List<ECell> arg0) {
        throw new UnsupportedOperationException("updateCellValue2");
    }
}
