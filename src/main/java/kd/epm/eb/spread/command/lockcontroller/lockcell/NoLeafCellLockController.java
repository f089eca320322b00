package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/** Locks the cells of a row or column member that is not a leaf (such cells are sums). */
public class NoLeafCellLockController implements ISpreadLockControl {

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
        return "NoLeafCellLockController";
    }
}
