package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;

/** Locks the cells of non-leaf row or column members of a fixed report. */
public class FixNoLeafCellLockController extends NoLeafCellLockController {

    @Override
    public String getLockKey() {
        return "FixNoLeafCellLockController";
    }
}
