package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.lockcontroller.lockcell.TaskFlowLockCellController;

/** Locks every value cell of a fixed report the task flow opened read-only (custom parameter "readOnly"). */
public class FixTaskFlowLockCellController extends TaskFlowLockCellController {

    public FixTaskFlowLockCellController(IFormView view) {
        super(view);
    }

    @Override
    public String getLockKey() {
        return "FixTaskFlowLockCellController";
    }
}
