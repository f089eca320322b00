package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;

/** Locks the cells of the actual data member of a fixed report. */
public class FixActualChangesLeafCellLockController extends ActualChangesLeafCellLockController {

    @Override
    public String getLockKey() {
        return "FixActualChangesLeafCellLockController";
    }
}
