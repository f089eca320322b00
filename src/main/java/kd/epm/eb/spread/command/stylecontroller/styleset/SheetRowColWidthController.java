/*
 * Takes part in the style pass through the same control and controlFix entry points as the other
 * style controllers, but adds nothing to the context. It only looks up sheet 0 through the spread
 * manager and returns, so the context ends the same whether or not the sheet is found.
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

/** Row heights and column widths of the sheet. */
public class SheetRowColWidthController implements ISpreadStyleControl {

    @Override
    public void control(SpreadStyleControlContext context) {
        IEbSpreadManager manager = context.getEbSpreadManager();
        ISheet sheet = manager == null || manager.getEbook() == null ? null : manager.getEbook().getSheet(0);
        // The check covers the whole chain of manager, book and sheet; when all of them exist, the
        // method still ends without touching the context's lists.
        if (sheet == null) {
            return;
        }
        // Widths and heights are set on the sheet by the report from the template's StyleInfo;
        // no cell style comes from them.
    }

    /**
     * Delegates to control, so fixed reports get the same behavior.
     */
    @Override
    public void controlFix(FixSpreadStyleControlContext context) {
        control(context);
    }
}
