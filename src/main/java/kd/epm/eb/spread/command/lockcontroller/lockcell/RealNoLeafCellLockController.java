package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/** Locks the cells of non-leaf row or column members, also when the report would allow editing them. */
public class RealNoLeafCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
        LockCells.lockWhere(context, (r, c) -> LockCells.hasNoLeaf(context.getEbSpreadManager(), r, c));
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "RealNoLeafCellLockController";
    }
}
