package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;

/** Locks every value cell of a fixed template that is read-only for reports. */
public class FixDataLockCellLockController extends DataLockCellLockController {

    @Override
    public String getLockKey() {
        return "FixDataLockCellLockController";
    }
}
