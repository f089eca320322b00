package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** Gives the cells of each metric of a fixed report the number format of the template. */
public class FixSheetMetricDimStyleController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext context) {
        IEbSpreadManager manager = context.getEbSpreadManager();
        ISheet sheet = manager == null || manager.getEbook() == null ? null : manager.getEbook().getSheet(0);
        if (sheet == null) {
            return;
        }
        if (context.getTemplateModel() == null) {
            return;
        }
        for (MetricCellStyleInfo info : context.getTemplateModel().getMetricCellStyleInfo()) {
            if (info.getFm() == null || info.getMetricNumber() == null) {
                continue;
            }
            List<CellArea> range = new ArrayList<>();
            for (int r = sheet.getValueAreaRowStart(); r < sheet.getRealMaxRows(); r++) {
                for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                    if (isMetric(manager, r, c, info.getMetricNumber())) {
                        range.add(new CellArea(r, c, 1, 1));
                    }
                }
            }
            if (!range.isEmpty()) {
                CellStyleInfo style = new CellStyleInfo();
                style.setFm(info.getFm());
                context.getAreasStyles().add(new AreasStyle(range, style));
            }
        }
    }

    @Override
    public void controlFix(FixSpreadStyleControlContext context) {
        control(context);
    }

    private static boolean isMetric(IEbSpreadManager manager, int row, int col, String metric) {
        for (Map<String, CellDimMember> members : Arrays.asList(
                manager.getRowpartitionDimMemsByRow(row), manager.getColpartitionDimMemsByCol(col))) {
            if (members != null) {
                for (CellDimMember m : members.values()) {
                    if (m instanceof MetricCellDimMember && metric.equals(m.getDimMemberNumber())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
