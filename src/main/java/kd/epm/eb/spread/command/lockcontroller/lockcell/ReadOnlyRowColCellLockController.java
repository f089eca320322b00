/*
 * Locks each value cell of the first sheet whose row or column has a member marked disabled, in
 * both normal and fixed reports.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/** Locks the cells of disabled (read-only) row or column members. */
public class ReadOnlyRowColCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        // A null member map for a row or column adds no members, so such a cell is judged on the
        // other side alone.
        LockCells.lockWhere(context, (r, c) -> LockCells.members(context.getEbSpreadManager(), r, c).stream().anyMatch(CellDimMember::isDisable));
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "ReadOnlyRowColCellLockController";
    }
}
