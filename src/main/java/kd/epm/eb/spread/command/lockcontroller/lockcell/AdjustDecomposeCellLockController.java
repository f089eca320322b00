package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

public class AdjustDecomposeCellLockController implements ISpreadLockControl {

    private String lockKey;

    public void control(SpreadLockContext arg0) {
        throw new UnsupportedOperationException("control");
    }

    public void controlfix(FixSpreadLockContext arg0) {
        throw new UnsupportedOperationException("controlfix");
    }

    public String getLockKey() {
        return lockKey;
    }
}
