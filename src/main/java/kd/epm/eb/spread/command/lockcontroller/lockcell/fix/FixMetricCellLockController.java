/*
 * Marks value cells for locking when the members of the cell's row or column include a metric
 * member that is not a leaf. It hands a per-cell test to LockCells.lockWhere, and the fixed-report
 * entry point runs that same test.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.LockCells;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

/** Locks the cells of metric members that are not leaves. */
public class FixMetricCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        // A cell qualifies if any member that LockCells.members returns for it is a
        // MetricCellDimMember with isIsleaf false; non-leaf members of other dimensions do not
        // lock it here.
        LockCells.lockWhere(context, (r, c) -> LockCells.members(context.getEbSpreadManager(), r, c).stream()
            .anyMatch(m -> m instanceof MetricCellDimMember && !m.isIsleaf()));
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        // A FixSpreadLockContext is passed on as a SpreadLockContext, so fixed reports get the
        // same test.
        control(context);
    }

    @Override
    public String getLockKey() {
        return "FixMetricCellLockController";
    }
}
