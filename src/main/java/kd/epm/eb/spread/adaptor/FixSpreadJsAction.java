package kd.epm.eb.spread.adaptor;

import java.util.Map;

import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** The spread events of a fixed report. */
public class FixSpreadJsAction extends SpreadJsAction {

    public FixSpreadJsAction(AbstractReportPlugin plugin, String spreadKey) {
        super(plugin, spreadKey);
    }

    /**
     * Each posted value ("r", "c", "v") goes to the cell of the area that holds it (on the area's own sheet), as a change of
     * that cell's value to the report's plug-in (cellValueUpdate), which may refuse it or clear it; the report is then modified.
     */
    @Override
    public void updateCellValue(SpreadEvent event) {
        if (event == null || event.getPostData() == null || ((AbstractReportPlugin) plugin).getSpreadManager() == null) {
            return;
        }
        AbstractReportPlugin report = (AbstractReportPlugin) plugin;
        for (Map<String, Object> value : values(event)) {
            Object r = value.get("r");
            Object c = value.get("c");
            AreaInfo area = r instanceof Number && c instanceof Number && !(value.get("v") instanceof Map)
                    ? report.getSpreadManager().getAreaInfoByRowCol(((Number) r).intValue(), ((Number) c).intValue()) : null;
            if (area == null) {
                continue;
            }
            ISheet sheet = area.getMultiAreaManager().getData().getDataSheet();
            if (change(report, sheet.getECell(area.getRelativerow(), area.getRelativecol()), value.get("v"), area)) {
                report.setModified(true);
            }
        }
    }
}
