/*
 * Adds a left-align style for the block of row-header cells on the first sheet: the columns before
 * the value area, from the first value row down to the last used row. It reaches the sheet through
 * the spread manager and does nothing when the manager, its book or sheet 0 is missing.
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

/** Aligns the row headers (the dimension columns) to the left. */
public class AlignAndFontController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext context) {
        IEbSpreadManager manager = context.getEbSpreadManager();
        ISheet sheet = manager == null || manager.getEbook() == null ? null : manager.getEbook().getSheet(0);
        if (sheet == null) {
            return;
        }
        int rows = sheet.getRealMaxRows();
        int dimCols = sheet.getValueAreaColStart();
        // Skips a block with no width or no height. Example: a value area starting at row 3,
        // column 2 with 10 used rows gives CellArea(3, 0, 7, 2), which covers rows 3 to 9 of
        // columns 0 and 1.
        if (dimCols > 0 && rows > sheet.getValueAreaRowStart()) {
            List<CellArea> range = new ArrayList<>();
            range.add(new CellArea(sheet.getValueAreaRowStart(), 0, rows - sheet.getValueAreaRowStart(), dimCols));
            // The style carries only ha; its other fields stay unset.
            context.getAreasStyles().add(new AreasStyle(range, new CellStyleInfo().ofHa(HorizontalAlignEnum.LEFT)));
        }
    }

    @Override
    public void controlFix(FixSpreadStyleControlContext context) {
        control(context);
    }
}
