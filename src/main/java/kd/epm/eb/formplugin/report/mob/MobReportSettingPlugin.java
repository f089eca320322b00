package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The mobile display settings of a template (form eb_mobreportsetting): its spread (spreadap) shows
 * the cells of the template area chosen in the designer.
 */
public class MobReportSettingPlugin extends AbstractFormPlugin {

    /** Key of the settings form's spread. */
    public static final String SPREAD_KEY = "spreadap";

    /** Shows the sheet's cells (the chosen area with its members) on the settings form's spread. */
    public void fillSpreadAp(ISheet sheet) {
        List<ECell> cells = new ArrayList<>();
        if (sheet != null) {
            sheet.iteratorECells(cell -> {
                if (cell != null) {
                    cells.add(cell);
                }
            });
        }
        new SpreadContainer(getView(), SPREAD_KEY).updateCellValue2(cells);
    }
}
