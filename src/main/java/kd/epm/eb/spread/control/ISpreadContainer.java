package kd.epm.eb.spread.control;

import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public interface ISpreadContainer {

    Object callbackAction(String arg0);

    Object closeToolbar();

    Object deleteContextMenuItems(String arg0);

    Object deleteContextMenuItems(String arg0, String arg1, String arg2, String arg3);

    Object deleteRowCol(List<Integer> arg0, List<Integer> arg1);

    Object endProxy();

    Object getRangeStyles(List<Object> arg0, String arg1, String arg2);

    String getSpreadJson(String arg0);

    Object hideShowContextMenuItems(List<MenuItem> arg0, List<MenuItem> arg1);

    Object insertRowCol(Object arg0, Object arg1, boolean arg2);

    Object rebuildSpread(String arg0);

    Object rebuildSpreadDoNotRecalculateAfterLoad(Object arg0);

    Object resetCell(List<CellArea> arg0);

    void setCellStyle(List<AreasStyle> arg0);

    void setColumnsVisible(List<Integer> arg0, boolean arg1);

    void setFListCells(List<ECell> arg0, boolean arg1, boolean arg2, boolean arg3);

    void setFListCellsByCol(Object arg0, boolean arg1, boolean arg2);

    void setFListCellsByRow(Object arg0, boolean arg1, boolean arg2);

    void setRowsAutoFit(List<Integer> arg0);

    void setRowsVisible(List<Integer> arg0, boolean arg1);

    void setSpan(List<CellArea> arg0);

    void setWorkbookOptions(WorkbookOptions arg0);

    Object unlockCells(List<CellArea> arg0);

    Object updateCellValue(List<Map<String,Object>> arg0);

    Object updateCellValue2(List<ECell> arg0);
}
