package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;

public class FixEnumMetricCellController implements ISpreadStyleControl {

    public void controlFix(FixSpreadStyleControlContext arg0) {
        throw new UnsupportedOperationException("controlFix");
    }
}
