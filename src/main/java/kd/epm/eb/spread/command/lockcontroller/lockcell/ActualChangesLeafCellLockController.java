/*
 * Locks each value cell on the first sheet whose row or column members include a leaf whose number
 * is Actual in any letter case. The fixed-report path does the same.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/** Locks the cells of the actual data member (actual data is not edited in a budget). */
public class ActualChangesLeafCellLockController implements ISpreadLockControl {

    private static final String ACTUAL = "Actual";

    @Override
    public void control(SpreadLockContext context) {
        // Both conditions must hold on the same member, so a non-leaf member numbered Actual
        // leaves its cells open.
        LockCells.lockWhere(context, (r, c) -> LockCells.members(context.getEbSpreadManager(), r, c).stream()
            .anyMatch(m -> m.isIsleaf() && ACTUAL.equalsIgnoreCase(m.getDimMemberNumber())));
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "ActualChangesLeafCellLockController";
    }
}
