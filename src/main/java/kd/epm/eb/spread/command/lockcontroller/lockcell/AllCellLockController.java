/*
 * Locks every value cell of the first sheet, from the value area start up to the real row and
 * column maxima, for both normal and fixed reports; nothing is locked when the sheet is missing.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/** Locks every value cell. */
public class AllCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        LockCells.lockWhere(context, (r, c) -> true);
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "AllCellLockController";
    }
}
