package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;

/** Locks every value cell of a fixed report when a page member is not a leaf. */
public class FixPageViewDimNoLeafController extends PageViewDimNoLeafController {

    public FixPageViewDimNoLeafController(IFormView view) {
        super(view);
    }

    @Override
    public String getLockKey() {
        return "FixPageViewDimNoLeafController";
    }
}
