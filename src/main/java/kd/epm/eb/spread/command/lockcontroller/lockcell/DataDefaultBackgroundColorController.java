/*
 * Gives a white background to the value cells that earlier controllers have not locked. It reads
 * the context's lock map as it stands at call time, so it must run after them.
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

/** Gives the value cells that are not locked the default (white) background. */
public class DataDefaultBackgroundColorController implements ISpreadLockControl {

    private static final String COLOR = "#FFFFFF";

    @Override
    public void control(SpreadLockContext context) {
        List<CellArea> range = new ArrayList<>();
        Map<Integer, Set<Integer>> locked = context.getLockCells();
        // An anonymous context reuses the value-cell walk of LockCells.lockWhere. Its lockCell
        // override only collects unlocked cells instead of locking them, so the real context's
        // lock map and styles stay untouched.
        LockCells.lockWhere(new SpreadLockContext(context.getEbSpreadManager(), context.getTemplateModel()) {
            @Override
            public void lockCell(int row, int col) {
                if (!locked.containsKey(row) || !locked.get(row).contains(col)) {
                    range.add(new CellArea(row, col, 1, 1));
                }
            }
        }, (r, c) -> true);
        // All white cells share one style entry, and none is added when every cell is locked.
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
        return "DataDefaultBackgroundColorController";
    }
}
