package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;

/**
 * Locks the cells of a report opened from an approval bill: every value cell when the report is
 * not a process of the bill (no report process to approve).
 */
public class FixApproveNeedLockCellController extends ApproveNeedLockCellController {

    public FixApproveNeedLockCellController(String reportProcessId, IFormView view, ApproveBillInfo approveBillInfo) {
        super(reportProcessId, view, approveBillInfo);
    }

    @Override
    public String getLockKey() {
        return "FixApproveNeedLockCellController";
    }
}
