package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.LockCells;

/** Locks every value cell of a fixed report the task flow opened read-only (custom parameter "readOnly"). */
public class FixTaskFlowLockCellController implements ISpreadLockControl {

    private final IFormView view;

    public FixTaskFlowLockCellController(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public void control(SpreadLockContext context) {
        Object readOnly = view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getCustomParam("readOnly");
        if (Boolean.TRUE.equals(readOnly) || "true".equals(String.valueOf(readOnly))) {
            LockCells.lockWhere(context, (r, c) -> true);
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "FixTaskFlowLockCellController";
    }
}
