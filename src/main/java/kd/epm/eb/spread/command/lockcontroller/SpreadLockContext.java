package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * What the lock controllers work on and what they find: the spread manager and template, the
 * cells to lock (row to columns) and the styles to set; a controller may stop the chain.
 */
public class SpreadLockContext {

    private final IEbSpreadManager ebSpreadManager;
    private final ITemplateModel templateModel;
    private final Map<Integer, Set<Integer>> lockCells = new LinkedHashMap<>();
    private final List<AreasStyle> areasStyles = new ArrayList<>();
    private boolean stopcommand;
    private boolean importData;

    public SpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public Map<Integer, Set<Integer>> getLockCells() {
        return lockCells;
    }

    /** Locks a cell: records it and adds a locked style for it. */
    public void lockCell(int row, int col) {
        if (lockCells.computeIfAbsent(row, k -> new LinkedHashSet<>()).add(col)) {
            CellStyleInfo style = new CellStyleInfo();
            style.setL(true);
            List<CellArea> range = new ArrayList<>();
            range.add(new CellArea(row, col, 1, 1));
            areasStyles.add(new AreasStyle(range, style));
        }
    }

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }

    public boolean isStopcommand() {
        return stopcommand;
    }

    public void setStopcommand(boolean stopcommand) {
        this.stopcommand = stopcommand;
    }

    public boolean isImportData() {
        return importData;
    }

    public void setImportData(boolean importData) {
        this.importData = importData;
    }
}
