package kd.epm.eb.spread.adaptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** Answers the events of a spread control for its plug-in: values typed on the spread go into the report's sheet. */
public class SpreadJsAction {

    protected final AbstractSpreadPlugin plugin;
    protected final String spreadKey;

    public SpreadJsAction(AbstractSpreadPlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * Writes the posted values ("r", "c", "v", one by one or a batch under "values") into the cells of the report's sheet, each as a
     * change of that cell's value to the report's plug-in (cellValueUpdate), which may refuse it or clear it; the report is then modified.
     */
    public void updateCellValue(SpreadEvent event) {
        if (!(plugin instanceof AbstractReportPlugin) || event == null || event.getPostData() == null) {
            return;
        }
        AbstractReportPlugin report = (AbstractReportPlugin) plugin;
        IEbSpreadManager manager = report.getSpreadManager();
        ISheet sheet = manager == null || manager.getEbook() == null ? null : manager.getEbook().getSheet(0);
        if (sheet == null) {
            return;
        }
        boolean changed = false;
        for (Map<String, Object> value : values(event)) {
            Object r = value.get("r");
            Object c = value.get("c");
            Object v = value.get("v");
            if (r instanceof Number && c instanceof Number && !(v instanceof Map)) {
                changed |= change(report, sheet.getECell(((Number) r).intValue(), ((Number) c).intValue()), v, null);
            }
        }
        if (changed) {
            sheet.setIsdatachanged(true);
            report.setModified(true);
        }
    }

    /**
     * Puts the value into the cell as a change of its value to the report's plug-in (cellValueUpdate, with the cell's area when
     * it has one): refused, the cell keeps its old value; else it is cleared when the plug-in says so. Whether the change stands.
     */
    protected static boolean change(AbstractReportPlugin report, ECell cell, Object value, AreaInfo area) {
        Object old = cell.getValue();
        cell.setValue(value);
        CellValueEvent change = new CellValueEvent(old, value, cell);
        change.setAreaInfo(area);
        report.cellValueUpdate(change);
        if (change.isCancel()) {
            cell.setValue(old);
            return false;
        }
        if (change.isSetValueNull()) {
            cell.setValue(null);
        }
        return true;
    }

    /** The posted values: one by one, or as a batch under "values" (an import's rows). */
    protected static List<Map<String, Object>> values(SpreadEvent event) {
        SpreadPostDataInfo data = event.getPostData();
        List<Map<String, Object>> values = new ArrayList<>(data.getValues().size());
        for (LinkedHashMap<String, Object> value : data.getValues()) {
            if (value.get("values") instanceof List) {
                values.addAll((List<Map<String, Object>>) value.get("values"));
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /** The user selected cells: the rectangle from the posted start cell ("r", "c") to its end cell ("er", "ec"; none: the start cell). */
    public void cellClick(SpreadEvent event) {
        Map<String, Object> cell = event.getPostData().getValues().get(0);
        plugin.cellClick(new SpreadSelector(intOf(cell, "r"), intOf(cell, "c"), intOf(cell, "er"), intOf(cell, "ec")));
    }

    /** The user double-clicked a locked cell ("r", "c"). */
    public void doubleClickLockedCell(SpreadEvent event) {
        Map<String, Object> cell = event.getPostData().getValues().get(0);
        plugin.doubleClickLockedCell(intOf(cell, "r"), intOf(cell, "c"));
    }

    private static int intOf(Map<String, Object> cell, String key) {
        Object value = cell.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * The spread asks to run a command of its own (inserting or taking out rows and columns, with
     * its parameters in the posted data); the plug-ins that keep state about the sheet's rows and
     * columns follow it up. Nothing is kept here.
     */
    public void askExecute(SpreadEvent event) {
    }
}
