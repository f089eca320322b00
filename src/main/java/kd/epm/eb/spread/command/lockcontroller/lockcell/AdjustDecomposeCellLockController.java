package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/**
 * Locks the cells of an adjustment bill that are being decomposed: the non-leaf cells (their
 * values come from the decomposition of their children) when the report is opened from a bill.
 */
public class AdjustDecomposeCellLockController implements ISpreadLockControl {

    private final IFormView view;
    private final ApproveBillInfo approveBillInfo;

    public AdjustDecomposeCellLockController(IFormView view, ApproveBillInfo approveBillInfo) {
        this.view = view;
        this.approveBillInfo = approveBillInfo;
    }

    @Override
    public void control(SpreadLockContext context) {
        if (approveBillInfo != null) {
            LockCells.lockWhere(context, (r, c) -> LockCells.hasNoLeaf(context.getEbSpreadManager(), r, c));
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "AdjustDecomposeCellLockController";
    }
}
