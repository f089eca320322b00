package kd.epm.eb.spread.command.lockcontroller;

import java.util.List;
import kd.epm.eb.spread.command.style.AreasStyle;

public class FixSpreadLockContext extends SpreadLockContext {

    private List<AreasStyle> areasStyles;
    private Object ebSpreadManager;
    private boolean stopcommand;
    private boolean importData;

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }

    public Object getEbSpreadManager() {
        return ebSpreadManager;
    }

    public boolean isStopcommand() {
        return stopcommand;
    }

    public void setImportData(boolean arg0) {
        this.importData = arg0;
    }
}
