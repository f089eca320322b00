package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.LockCells;

/**
 * Locks the cells of a report opened from an approval bill: every value cell when the report is
 * not a process of the bill (no report process to approve).
 */
public class FixApproveNeedLockCellController implements ISpreadLockControl {

    private final String reportProcessId;
    private final IFormView view;
    private final ApproveBillInfo approveBillInfo;

    public FixApproveNeedLockCellController(String reportProcessId, IFormView view, ApproveBillInfo approveBillInfo) {
        this.reportProcessId = reportProcessId;
        this.view = view;
        this.approveBillInfo = approveBillInfo;
    }

    @Override
    public void control(SpreadLockContext context) {
        if (approveBillInfo != null && (reportProcessId == null || reportProcessId.isEmpty())) {
            LockCells.lockWhere(context, (r, c) -> true);
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "FixApproveNeedLockCellController";
    }
}
