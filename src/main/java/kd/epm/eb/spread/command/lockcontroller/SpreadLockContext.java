package kd.epm.eb.spread.command.lockcontroller;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.spread.command.style.AreasStyle;

public class SpreadLockContext {

    private List<AreasStyle> areasStyles = new ArrayList<>();
    private Map<Integer,Set<Integer>> lockCells = new LinkedHashMap<>();
    private boolean stopcommand;
    private boolean importData;

    public List<AreasStyle> getAreasStyles() {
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
