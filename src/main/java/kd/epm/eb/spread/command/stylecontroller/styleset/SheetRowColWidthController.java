package kd.epm.eb.spread.command.stylecontroller.styleset;

import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;

public class SheetRowColWidthController implements ISpreadStyleControl {

    public void controlFix(FixSpreadStyleControlContext arg0) {
        throw new UnsupportedOperationException("controlFix");
    }
}
