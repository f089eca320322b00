/*
 * Gives each cell already in the context's lock map a grey background. It must run after the
 * locking controllers, because cells locked later get no grey.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;

/** Gives the locked cells the read-only background. */
public class DataReadOnlyBackgroundColorController implements ISpreadLockControl {

    private static final String COLOR = "#F2F2F2";

    @Override
    public void control(SpreadLockContext context) {
        List<CellArea> range = new ArrayList<>();
        // The lock map goes from row to columns, and each pair becomes a one-cell area; {3: [5,
        // 6]} gives areas at (3,5) and (3,6).
        for (Map.Entry<Integer, Set<Integer>> e : context.getLockCells().entrySet()) {
            for (Integer col : e.getValue()) {
                range.add(new CellArea(e.getKey(), col, 1, 1));
            }
        }
        // Only one style entry is added, and none when nothing is locked.
        if (!range.isEmpty()) {
            CellStyleInfo style = new CellStyleInfo();
            style.setBkc(COLOR);
            context.getAreasStyles().add(new AreasStyle(range, style));
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "DataReadOnlyBackgroundColorController";
    }
}
