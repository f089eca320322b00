/*
 * Locks every value cell when any page member is not a leaf. This is the same test and outcome as
 * the page-view controller; row and column members are not examined here.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.LockCells;

/** Locks the cells of non-leaf members where dimension relations apply; a page member that is not a leaf locks all. */
public class DimRelationLockController implements ISpreadLockControl {

    private final IFormView view;

    public DimRelationLockController(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public void control(SpreadLockContext context) {
        // pageHasNoLeaf returns false for a null manager or for no page dimensions, so such
        // reports stay open.
        if (LockCells.pageHasNoLeaf(context.getEbSpreadManager())) {
            LockCells.lockWhere(context, (r, c) -> true);
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext context) {
        control(context);
    }

    @Override
    public String getLockKey() {
        return "DimRelationLockController";
    }
}
