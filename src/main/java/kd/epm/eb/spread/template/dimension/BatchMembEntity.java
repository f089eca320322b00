/*
 * Keeps a table of batch-entered members, with the dimensions as columns. For each row it keeps
 * three parallel entries: a member array, a sort-info list and a total-row-format list. addRow
 * grows all three row lists together, and delRows and moveRow apply the same removal or swap to
 * each, so index i means the same row in every list. Adding a dimension widens every existing
 * member array by one null slot.
 */
package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;

/** Members entered in batch for floating rows: the dimensions (columns) and one member per dimension on each row. */
public class BatchMembEntity implements Serializable {

    /**
     * The position of a dimension in this list is its slot index in each RowColDimMember array.
     */
    private List<IDimension> dimensions = new ArrayList<>();
    /**
     * Each slot stays null until a member is stored in it.
     */
    private List<RowColDimMember[]> memberRows = new ArrayList<>();
    private List<List<FixReportSortDiminfoDto>> sortInfoList = new ArrayList<>();
    /** The total row formats of each member row (an empty list for a row without total rows). */
    private List<List<FixReportTotalTitleFormatDto>> totalRowFormatList = new ArrayList<>();

    public void addDimension(long id, String number, String name, int seq, String memberModel) {
        DefaultDimension dimension = new DefaultDimension(id, name, number, seq);
        dimension.setMemberModel(memberModel);
        dimensions.add(dimension);
        for (int i = 0; i < memberRows.size(); i++) {
            // Arrays.copyOf pads the array with null at the new last index. For example, a row of
            // length 2 becomes length 3 with slot 2 null, which keeps every row as wide as the
            // dimension list.
            memberRows.set(i, Arrays.copyOf(memberRows.get(i), dimensions.size()));
        }
    }

    public void addRow() {
        // The new row is as wide as the current dimension list, with every slot null. The sort and
        // total lists each get an empty entry so all three lists keep the same length.
        memberRows.add(new RowColDimMember[dimensions.size()]);
        sortInfoList.add(new ArrayList<>());
        totalRowFormatList.add(new ArrayList<>());
    }

    public void delRows(int[] rowIndexes) {
        if (rowIndexes == null) {
            return;
        }
        // Sorts a copy, so the caller's array keeps its order.
        int[] rows = rowIndexes.clone();
        Arrays.sort(rows);
        // Removes from the highest index down, so an earlier removal never shifts a row still
        // waiting to go; deleting {1,3} from five rows removes row 3 and then row 1. Out-of-range
        // indexes are skipped. A repeated index removes two rows, the second being the one that
        // slid into that position.
        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i] >= 0 && rows[i] < memberRows.size()) {
                memberRows.remove(rows[i]);
                // The side lists are bounds-checked on their own because callers can change them
                // through their getters.
                if (rows[i] < totalRowFormatList.size()) {
                    totalRowFormatList.remove(rows[i]);
                }
                if (rows[i] < sortInfoList.size()) {
                    sortInfoList.remove(rows[i]);
                }
            }
        }
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public List<RowColDimMember[]> getMemberRows() {
        return memberRows;
    }

    public List<List<FixReportSortDiminfoDto>> getSortInfoList() {
        return sortInfoList;
    }

    public List<List<FixReportTotalTitleFormatDto>> getTotalRowFormatList() {
        return totalRowFormatList;
    }

    public void moveRow(int[] rowIndexes, boolean up) {
        if (rowIndexes == null || rowIndexes.length == 0) {
            return;
        }
        int[] rows = rowIndexes.clone();
        Arrays.sort(rows);
        // Moving up walks the indexes in ascending order, so a block like {2,3} moves as a unit:
        // row 2 swaps with 1, then row 3 swaps with 2. Row 0 cannot move up.
        if (up) {
            for (int r : rows) {
                if (r > 0 && r < memberRows.size()) {
                    Collections.swap(memberRows, r, r - 1);
                    swapIfPresent(totalRowFormatList, r, r - 1);
                    swapIfPresent(sortInfoList, r, r - 1);
                }
            }
        } else {
            // Moving down walks in descending order for the same reason. The last row cannot move
            // down because the index must be below size - 1.
            for (int i = rows.length - 1; i >= 0; i--) {
                if (rows[i] >= 0 && rows[i] < memberRows.size() - 1) {
                    Collections.swap(memberRows, rows[i], rows[i] + 1);
                    swapIfPresent(totalRowFormatList, rows[i], rows[i] + 1);
                    swapIfPresent(sortInfoList, rows[i], rows[i] + 1);
                }
            }
        }
    }

    /**
     * Swaps only when both indexes exist, so a shorter side list is left as it is instead of
     * throwing.
     */
    private static void swapIfPresent(List<?> list, int a, int b) {
        if (a < list.size() && b < list.size()) {
            Collections.swap(list, a, b);
        }
    }
}
