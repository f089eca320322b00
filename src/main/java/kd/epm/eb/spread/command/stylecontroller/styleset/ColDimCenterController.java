/*
 * Adds a center-align style for the block of column-header cells on the first sheet: the rows
 * above the value area, from the first value column to the last used column. It returns early when
 * the spread manager, its book or sheet 0 is missing.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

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

/** Centers the column headers (the dimension rows). */
public class ColDimCenterController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext context) {
        IEbSpreadManager manager = context.getEbSpreadManager();
        ISheet sheet = manager == null || manager.getEbook() == null ? null : manager.getEbook().getSheet(0);
        if (sheet == null) {
            return;
        }
        int cols = sheet.getRealMaxCols();
        int dimRows = sheet.getValueAreaRowStart();
        // Skips the block when there are no header rows or no value columns. Example: a value area
        // starting at row 2, column 3 with 8 used columns gives CellArea(0, 3, 2, 5), which covers
        // rows 0 and 1 of columns 3 to 7.
        if (dimRows > 0 && cols > sheet.getValueAreaColStart()) {
            List<CellArea> range = new ArrayList<>();
            range.add(new CellArea(0, sheet.getValueAreaColStart(), dimRows, cols - sheet.getValueAreaColStart()));
            // The style carries only ha, set to HorizontalAlignEnum.Center, whose index is 1.
            context.getAreasStyles().add(new AreasStyle(range, new CellStyleInfo().ofHa(HorizontalAlignEnum.Center)));
        }
    }

    @Override
    public void controlFix(FixSpreadStyleControlContext context) {
        control(context);
    }
}
