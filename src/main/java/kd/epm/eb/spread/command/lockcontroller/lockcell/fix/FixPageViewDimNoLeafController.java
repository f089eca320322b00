package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.LockCells;

/** Locks every value cell of a fixed report when a page member is not a leaf. */
public class FixPageViewDimNoLeafController implements ISpreadLockControl {

    private final IFormView view;

    public FixPageViewDimNoLeafController(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public void control(SpreadLockContext context) {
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
        return "FixPageViewDimNoLeafController";
    }
}
