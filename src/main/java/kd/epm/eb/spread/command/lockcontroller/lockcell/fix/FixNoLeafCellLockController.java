package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.LockCells;

/** Locks the cells of non-leaf row or column members of a fixed report. */
public class FixNoLeafCellLockController implements ISpreadLockControl {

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
        return "FixNoLeafCellLockController";
    }
}
