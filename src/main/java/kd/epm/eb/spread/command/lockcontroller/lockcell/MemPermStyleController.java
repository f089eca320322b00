/*
 * Locks, by style only, the value cells of the first sheet whose row or column members the user
 * may not write. control limits the rows to the view area when one is given, skips rows listed as
 * refreshed, and asks canWrite for each cell. canWrite fetches each dimension's writable member
 * numbers once per call through DimMembPermHelper and caches them in a map shared across cells.
 * All denied cells end up in one locked style entry.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.spread.adaptor.OlapQuerySync.ViewArea;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Locks the value cells (of the view area) whose row or column members the user may not write,
 * by the members' write permissions (DimMembPermHelper; no restriction when it gives none).
 */
public class MemPermStyleController implements ISpreadStyleControl {

    private final ViewArea viewArea;
    private final Set<Integer> refreshedRows;

    public MemPermStyleController(ViewArea viewArea, Set<Integer> refreshedRows) {
        this.viewArea = viewArea;
        // A null set means no rows are skipped.
        this.refreshedRows = refreshedRows == null ? new LinkedHashSet<>() : refreshedRows;
    }

    @Override
    public void control(SpreadStyleControlContext context) {
        IEbSpreadManager manager = context.getEbSpreadManager();
        ISheet sheet = manager == null || manager.getEbook() == null ? null : manager.getEbook().getSheet(0);
        if (sheet == null) {
            return;
        }
        Long modelId = context.getTemplateModel() == null ? null : context.getTemplateModel().getModelId();
        // Cache of writable member numbers per dimension number, filled lazily by canWrite and
        // kept for this call only.
        Map<String, Set<String>> writable = new HashMap<>();
        // With a view area, the rows walked are its overlap with the value rows, inclusive at both
        // ends: value rows 2 to 9 (real max rows 10) and view rows 5 to 20 give rows 5 to 9.
        int rowStart = viewArea == null ? sheet.getValueAreaRowStart() : Math.max(sheet.getValueAreaRowStart(), viewArea.getStartrow());
        int rowEnd = viewArea == null ? sheet.getRealMaxRows() - 1 : Math.min(sheet.getRealMaxRows() - 1, viewArea.getEndrow());
        List<CellArea> locked = new ArrayList<>();
        for (int r = rowStart; r <= rowEnd; r++) {
            if (refreshedRows.contains(r)) {
                continue;
            }
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                if (!canWrite(manager, modelId, writable, r, c)) {
                    locked.add(new CellArea(r, c, 1, 1));
                }
            }
        }
        if (!locked.isEmpty()) {
            CellStyleInfo style = new CellStyleInfo();
            style.setL(true);
            context.getAreasStyles().add(new AreasStyle(locked, style));
        }
    }

    /**
     * Returns false at the first member whose dimension restricts writing and whose member number
     * is not in the allowed set; members without a dimension number are ignored.
     */
    private static boolean canWrite(IEbSpreadManager manager, Long modelId, Map<String, Set<String>> writable, int row, int col) {
        List<CellDimMember> members = new ArrayList<>(manager.getRowpartitionDimMemsByRow(row).values());
        members.addAll(manager.getColpartitionDimMemsByCol(col).values());
        for (CellDimMember m : members) {
            String dim = m.getDimNumber();
            if (dim == null) {
                continue;
            }
            Set<String> allowed = writable.computeIfAbsent(dim, d -> {
                Set<String> numbers = DimMembPermHelper.getPermMembNumbers(d, modelId, manager.getBusModelid(),
                    manager.getDimemsionViews().get(d), DimMembPermType.WRITE, true);
                // A null permission result means no restriction for that dimension. The AllMembers
                // marker caches that outcome so the helper is not called again for it, while an
                // empty set denies every member.
                return numbers == null ? new AllMembers() : numbers;
            });
            if (!(allowed instanceof AllMembers) && !allowed.contains(m.getDimMemberNumber())) {
                return false;
            }
        }
        return true;
    }

    /** Marks a dimension without restriction. */
    private static final class AllMembers extends LinkedHashSet<String> {
        private static final long serialVersionUID = 1L;
    }

    @Override
    public void controlFix(FixSpreadStyleControlContext context) {
        control(context);
    }
}
