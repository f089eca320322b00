package kd.epm.eb.spread.command.lockcontroller;

import java.util.Map;
import java.util.Set;

public class SpreadLockContext {

    private boolean areasStyles;
    private Map<Integer,Set<Integer>> lockCells;
    private boolean stopcommand;
    private boolean importData;

    public boolean getAreasStyles() {
        return areasStyles;
    }

    public Map<Integer,Set<Integer>> getLockCells() {
        return lockCells;
    }

    public boolean isStopcommand() {
        return stopcommand;
    }

    public void setImportData(boolean arg0) {
        this.importData = arg0;
    }
}
