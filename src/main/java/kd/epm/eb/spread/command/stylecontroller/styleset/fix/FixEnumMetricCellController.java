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

/** Collects the cells of enumeration metrics of a fixed report for their drop-down lists. */
public class FixEnumMetricCellController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext context) {
        IEbSpreadManager manager = context.getEbSpreadManager();
        ISheet sheet = manager == null || manager.getEbook() == null ? null : manager.getEbook().getSheet(0);
        if (sheet == null) {
            return;
        }
        for (int r = sheet.getValueAreaRowStart(); r < sheet.getRealMaxRows(); r++) {
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                if (isEnumMetric(manager.getRowpartitionDimMemsByRow(r))) {
                    context.getRowEnumCells().add(sheet.getECell(r, c));
                } else if (isEnumMetric(manager.getColpartitionDimMemsByCol(c))) {
                    context.getColEnumCells().add(sheet.getECell(r, c));
                }
            }
        }
    }

    @Override
    public void controlFix(FixSpreadStyleControlContext context) {
        control(context);
    }

    /** Data type index of enumeration metrics. */
    private static final int ENUM_DATATYPE = 4;

    private static boolean isEnumMetric(Map<String, CellDimMember> members) {
        if (members != null) {
            for (CellDimMember m : members.values()) {
                if (m instanceof MetricCellDimMember && ((MetricCellDimMember) m).getDatatype() == ENUM_DATATYPE) {
                    return true;
                }
            }
        }
        return false;
    }
}
