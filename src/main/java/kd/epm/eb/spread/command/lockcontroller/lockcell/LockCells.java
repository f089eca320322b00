package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** What the lock controllers share: walking the value cells of the first sheet and reading their members. */
public final class LockCells {

    private LockCells() {
    }

    /** Locks every value cell (row, col) for which the test holds. */
    public static void lockWhere(SpreadLockContext context, BiPredicate<Integer, Integer> test) {
        IEbSpreadManager manager = context.getEbSpreadManager();
        if (manager == null || manager.getEbook() == null || manager.getEbook().getSheet(0) == null) {
            return;
        }
        ISheet sheet = manager.getEbook().getSheet(0);
        for (int r = sheet.getValueAreaRowStart(); r < sheet.getRealMaxRows(); r++) {
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                if (test.test(r, c)) {
                    context.lockCell(r, c);
                }
            }
        }
    }

    /** The row's and the column's members of a cell. */
    public static List<CellDimMember> members(IEbSpreadManager manager, int row, int col) {
        List<CellDimMember> members = new ArrayList<>();
        Map<String, CellDimMember> rowMembers = manager.getRowpartitionDimMemsByRow(row);
        if (rowMembers != null) {
            members.addAll(rowMembers.values());
        }
        Map<String, CellDimMember> colMembers = manager.getColpartitionDimMemsByCol(col);
        if (colMembers != null) {
            members.addAll(colMembers.values());
        }
        return members;
    }

    /** Whether a member of the cell's row or column is not a leaf (properties aside). */
    public static boolean hasNoLeaf(IEbSpreadManager manager, int row, int col) {
        for (CellDimMember m : members(manager, row, col)) {
            if (!m.isProperty() && !m.isIsleaf()) {
                return true;
            }
        }
        return false;
    }

    /** Whether a page member of the report is not a leaf. */
    public static boolean pageHasNoLeaf(IEbSpreadManager manager) {
        if (manager == null || manager.getPageViewDims() == null) {
            return false;
        }
        return manager.getPageViewDims().values().stream().anyMatch(m -> m != null && !m.isIsleaf());
    }
}
