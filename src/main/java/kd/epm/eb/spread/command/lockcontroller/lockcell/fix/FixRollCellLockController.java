package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;

/** Locks the cells of rolled (closed) periods of a rolling budget in a fixed report, as RollCellLockController does. */
public class FixRollCellLockController extends RollCellLockController {

    @Override
    public String getLockKey() {
        return "FixRollCellLockController";
    }
}
