/*
 * Locks every value cell of the first sheet when any non-null page member is not a leaf; with no
 * page dimensions nothing is locked. The view is only held and returned.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;

/** Locks every value cell when a page member is not a leaf. */
public class PageViewDimNoLeafController implements ISpreadLockControl {

    private final IFormView view;

    public PageViewDimNoLeafController(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public void control(SpreadLockContext context) {
        // Only page members are checked here; row and column members play no part.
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
        return "PageViewDimNoLeafController";
    }
}
