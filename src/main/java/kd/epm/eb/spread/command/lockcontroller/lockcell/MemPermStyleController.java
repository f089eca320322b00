package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;

public class MemPermStyleController implements ISpreadStyleControl {

    public void controlFix(FixSpreadStyleControlContext arg0) {
        throw new UnsupportedOperationException("controlFix");
    }
}
