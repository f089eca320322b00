package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the cells of rolled (closed) periods of a rolling budget. The closed periods come from the
 * rolling budget's settings, which this controller does not read yet: it locks no cell.
 */
public class RollCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext context) {
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "RollCellLockController";
    }
}
