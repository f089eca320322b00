/*
 * Expands and fills the floating rows of fixed-report areas, keeping each area's row members and
 * the spread sheet in step. autoFloatByMember places query results into float ranges and inserts
 * rows when a range receives more rows than it owns. setValueIntoSpreadManager writes a member
 * list into one row dimension of an area. Both record the sheet rows they touch in insertedRowCols
 * and updatedRowCols, which grow over the helper's life, and both send cells to the spread
 * container only when one is given. The geometry methods compare area ranges to find overlapping
 * areas and those lying below or to the right of an area.
 */
package kd.epm.eb.spread.utils;

import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.common.utils.RangeModel;
import kd.bos.form.IFormView;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/** Floating rows of fixed reports: which areas move when an area grows, and the rows inserted or updated. */
public class AutoFloatHelper {

    private final IFormView view;
    private final IEbSpreadManager spreadManager;
    private final ISpreadContainer spreadContainer;
    private final ITemplateModel templateModel;
    /**
     * refreshData and fromImport stay false unless the six-argument constructor sets them; the
     * seven-argument setValueIntoSpreadManager overwrites fromImport as well.
     */
    private boolean refreshData;
    private boolean fromImport;

    public AutoFloatHelper(IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, ITemplateModel templateModel) {
        this.view = view;
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
        this.templateModel = templateModel;
    }

    public AutoFloatHelper(IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, ITemplateModel templateModel,
            boolean refreshData, boolean fromImport) {
        this(view, spreadManager, spreadContainer, templateModel);
        this.refreshData = refreshData;
        this.fromImport = fromImport;
    }

    /**
     * Sheet rows (data row start plus area row) that autoFloatByMember inserted; they hold row
     * numbers only, and nothing in this class clears them, so they accumulate over calls.
     */
    private Set<Integer> insertedRowCols = new LinkedHashSet<>();
    /**
     * Sheet rows whose members were overwritten rather than inserted, by autoFloatByMember or
     * setValueIntoSpreadManager.
     */
    private Set<Integer> updatedRowCols = new LinkedHashSet<>();
    private String actionType;
    private String areaOverLap;
    private String currentEntityMember;
    private boolean firstRefreshData;
    private int memberDisplayType;
    /**
     * Every member written by setValueIntoSpreadManager is appended here, in write order.
     */
    private List<Member> valueIntoSpreadManager = new ArrayList<>();

    /**
     * Lays the floating rows into their areas: the rows of a float range take the members of its
     * floating dimensions, row after row from the range's first row; rows beyond the range's own
     * are inserted below it (on the spread too, moving what lies below).
     */
    public void autoFloatByMember(List<FloatRows> floatRows, int viewRowCount, boolean refreshAllAreas) {
        // A null template yields nothing because the float settings are looked up in it.
        if (floatRows == null || templateModel == null) {
            return;
        }
        // Per area, the extra rows inserted so far, keyed by the end offset of the float range
        // that caused them, so later ranges of the same area can shift down.
        Map<MultiAreaManager, Map<Integer, Integer>> insertedByArea = new LinkedHashMap<>();
        for (FloatRows rows : floatRows) {
            // The area is matched by its index against the FloatRows number, and its setting by
            // the text of its range, so both must agree with the template.
            MultiAreaManager area = areas().stream().filter(a -> rows.getNumber() != null && rows.getNumber().equals(a.getAreaIndex()))
                    .findFirst().orElse(null);
            IMultiAreaSetting setting = area == null || area.getAreaRange() == null ? null : templateModel.getAreaRanges().stream()
                    .filter(a -> area.getAreaRange().toString().equals(a.getAreaRange())).findFirst().orElse(null);
            // Results whose sequence has no float range in the setting, or whose area has no value
            // start, are skipped.
            if (setting == null || rows.getSeq() >= setting.getFloatInfos().size() || area.getValueAreaStart() == null) {
                continue;
            }
            FloatInfo floatInfo = setting.getFloatInfos().get(rows.getSeq());
            Map<Integer, Integer> inserted = insertedByArea.computeIfAbsent(area, k -> new LinkedHashMap<>());
            int firstRow = floatInfo.getRow_offset();
            // Only ranges handled earlier in this call that end above this one shift it: if a
            // range at offsets 2 to 3 got 5 rows (3 extra, keyed at 3), a range starting at 6 now
            // starts at 9.
            for (Map.Entry<Integer, Integer> e : inserted.entrySet()) {
                if (e.getKey() < floatInfo.getRow_offset()) {
                    firstRow += e.getValue();
                }
            }
            // Rows the range owns in the template; only rows beyond this count are inserted.
            int ownRows = floatInfo.getRowEnd_offset() - floatInfo.getRow_offset() + 1;
            int dataRowStart = area.getValueAreaStart().getData_row_start();
            List<Map<String, Object>> cells = new ArrayList<>();
            for (int i = 0; i < rows.getFloatRows().size(); i++) {
                int row = firstRow + i;
                // The new row copies the dimension and member numbers of the range's first row, so
                // dimensions that do not float keep their members; the floating ones are
                // overwritten below.
                if (i >= ownRows) {
                    List<CellDimMember> copy = new ArrayList<>();
                    for (CellDimMember member : area.getRowpartitionDimMems().get(firstRow)) {
                        CellDimMember clone = new CellDimMember(member.getDimMemberNumber());
                        clone.setDimNumber(member.getDimNumber());
                        copy.add(clone);
                    }
                    // Clamped to the list size, so a row past the end is appended.
                    area.getRowpartitionDimMems().add(Math.min(row, area.getRowpartitionDimMems().size()), copy);
                    insertedRowCols.add(dataRowStart + row);
                    if (spreadContainer != null) {
                        // Inserts one sheet row below the previous one, which puts it at this
                        // row's sheet position and pushes the rest of the sheet down.
                        spreadContainer.insertRowsBelow(dataRowStart + row - 1, 1, true);
                    }
                } else {
                    updatedRowCols.add(dataRowStart + row);
                }
                // Items line up with floatDims by position, so each row needs at least as many
                // items as there are floating dimensions.
                List<String> items = rows.getFloatRows().get(i).getColItems();
                for (int d = 0; d < rows.getFloatDims().size(); d++) {
                    // A floating dimension that is not among the area's row dimensions changes
                    // nothing and sends no cell.
                    int col = setRowMember(area, row, rows.getFloatDims().get(d), items.get(d));
                    if (col >= 0) {
                        cells.add(cellValue(dataRowStart + row, area.getValueAreaStart().getCol_start() + col, items.get(d)));
                    }
                }
            }
            // Extra rows are summed under this range's end offset so that later ranges in the area
            // start below them.
            if (rows.getFloatRows().size() > ownRows) {
                inserted.merge(floatInfo.getRowEnd_offset(), rows.getFloatRows().size() - ownRows, Integer::sum);
            }
            // All cells of one result go to the spread in a single update.
            if (spreadContainer != null && !cells.isEmpty()) {
                spreadContainer.updateCellValue(cells);
            }
        }
    }

    /** Sets the member of the dimension on an area's data row; the dimension's place among the row dimensions, -1 when it is none of them. */
    private static int setRowMember(MultiAreaManager area, int row, String dimNumber, String memberNumber) {
        int col = area.getRowpartitionDims().indexOf(dimNumber);
        // Rows past the area's row list are not created here; the caller must insert them first.
        if (col < 0 || row >= area.getRowpartitionDimMems().size()) {
            return -1;
        }
        List<CellDimMember> members = area.getRowpartitionDimMems().get(row);
        // Pads the row with empty members so index col exists: with dimensions [A, B, C] and one
        // member on the row, setting C adds two.
        while (members.size() <= col) {
            members.add(new CellDimMember());
        }
        members.get(col).setDimNumber(dimNumber);
        members.get(col).setDimMemberNumber(memberNumber);
        return col;
    }

    private static Map<String, Object> cellValue(int row, int col, Object value) {
        // Keys r, c and v carry the sheet row, column and value for updateCellValue.
        Map<String, Object> cell = new LinkedHashMap<>(4);
        cell.put("r", row);
        cell.put("c", col);
        cell.put("v", value);
        return cell;
    }

    /** The indexes of areas (joined by ",") whose ranges overlap another area's; "" when none do. */
    public String checkRowColOverlap() {
        List<MultiAreaManager> all = areas();
        // The set keeps each index once, in the order first found.
        Set<String> overlapping = new LinkedHashSet<>();
        // Each pair is tested once; two ranges overlap when their inclusive row spans and column
        // spans both intersect, so areas on rows 0-5 and 5-8 sharing a column overlap on row 5.
        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                RangeModel a = all.get(i).getAreaRange();
                RangeModel b = all.get(j).getAreaRange();
                if (a != null && b != null && a.getY_start() <= b.getY_end() && b.getY_start() <= a.getY_end()
                        && a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end()) {
                    overlapping.add(all.get(i).getAreaIndex());
                    overlapping.add(all.get(j).getAreaIndex());
                }
            }
        }
        return String.join(",", overlapping);
    }

    /** The tags of a cell of an area's data (null when there is no such cell). */
    public static UserObject getFloatCellUserObject(MultiAreaManager area, int row, int col) {
        // A null area and a position with no scope cell both give null.
        ECell cell = area == null ? null : area.getScopeCell(row, col);
        return cell == null ? null : cell.getUserObject();
    }

    public Set<Integer> getInsertedRowCols() {
        return insertedRowCols;
    }

    /** The areas of the report that lie below the area (they start after its last row and share columns with it). */
    public List<MultiAreaManager> getListOfBottomAreas(MultiAreaManager area) {
        List<MultiAreaManager> result = new ArrayList<>();
        RangeModel a = area.getAreaRange();
        for (MultiAreaManager other : areas()) {
            RangeModel b = other.getAreaRange();
            // Any distance below counts, not only the next area, and column spans are compared
            // inclusively; the area passed in must not be null, and areas without a range are
            // ignored.
            if (other != area && a != null && b != null && b.getY_start() > a.getY_end()
                    && b.getX_start() <= a.getX_end() && b.getX_end() >= a.getX_start()) {
                result.add(other);
            }
        }
        return result;
    }

    /** The areas of the report that lie on the right of the area (they start after its last column and share rows with it). */
    public List<MultiAreaManager> getListOfRightAreas(MultiAreaManager area) {
        List<MultiAreaManager> result = new ArrayList<>();
        RangeModel a = area.getAreaRange();
        for (MultiAreaManager other : areas()) {
            RangeModel b = other.getAreaRange();
            // The mirror of getListOfBottomAreas with rows and columns swapped.
            if (other != area && a != null && b != null && b.getX_start() > a.getX_end()
                    && b.getY_start() <= a.getY_end() && b.getY_end() >= a.getY_start()) {
                result.add(other);
            }
        }
        return result;
    }

    private List<MultiAreaManager> areas() {
        // With no spread manager the list is empty; otherwise it is the manager's own list.
        return spreadManager == null ? new ArrayList<>() : spreadManager.getMultiAreaManager();
    }

    public Set<Integer> getUpdatedRowCols() {
        return updatedRowCols;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setAreaOverLap(String areaOverLap) {
        this.areaOverLap = areaOverLap;
    }

    public void setCurrentEntityMember(String currentEntityMember) {
        this.currentEntityMember = currentEntityMember;
    }

    public void setFirstRefreshData(boolean firstRefreshData) {
        this.firstRefreshData = firstRefreshData;
    }

    /**
     * Read when writing cells: the NUMBER display index shows member numbers, and any other value
     * shows names.
     */
    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }

    /**
     * Writes the members into the rows of the area from beginRow on (sheet indexes), in the row
     * dimension of column beginCol: the area's row members change, the spread's cells too when
     * asked (needUpdateUI), and each change goes into updateMembers (row, col, number) when given.
     */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager areaManager, int beginRow, int beginCol, boolean needUpdateUI, List<Map<String,Object>> updateMembers) {
        if (members == null || areaManager == null || areaManager.getValueAreaStart() == null) {
            return;
        }
        // beginRow is a sheet row, turned into an area row by subtracting the data row start;
        // beginCol picks the row dimension by its distance from the value column start. For
        // example, column start 2, data row start 4, beginCol 3 and beginRow 6 write the second
        // row dimension from area row 2 on.
        int dataRowStart = areaManager.getValueAreaStart().getData_row_start();
        int dimIndex = beginCol - areaManager.getValueAreaStart().getCol_start();
        // A column outside the row-dimension columns writes nothing.
        if (dimIndex < 0 || dimIndex >= areaManager.getRowpartitionDims().size()) {
            return;
        }
        String dimNumber = areaManager.getRowpartitionDims().get(dimIndex);
        List<Map<String, Object>> cells = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            Member member = members.get(i);
            int row = beginRow + i;
            // Members falling past the area's existing rows are skipped; no rows are inserted
            // here.
            if (setRowMember(areaManager, row - dataRowStart, dimNumber, member.getNumber()) < 0) {
                continue;
            }
            updatedRowCols.add(row);
            valueIntoSpreadManager.add(member);
            // The member number is what goes into the area and into updateMembers, whatever is
            // displayed.
            cells.add(cellValue(row, beginCol, memberDisplayType == MemberDisplayTypeEnum.NUMBER.getIndex() ? member.getNumber() : member.getName()));
            if (updateMembers != null) {
                Map<String, Object> update = new LinkedHashMap<>(4);
                update.put("row", row);
                update.put("col", beginCol);
                update.put("number", member.getNumber());
                updateMembers.add(update);
            }
        }
        if (needUpdateUI && spreadContainer != null && !cells.isEmpty()) {
            spreadContainer.updateCellValue(cells);
        }
    }

    /** The same; the members come from an import when asked. */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager areaManager, int beginRow, int beginCol, boolean insert,
            boolean fromImport, List<Map<String, Object>> updateMembers) {
        // The insert flag is passed on as needUpdateUI.
        this.fromImport = fromImport;
        setValueIntoSpreadManager(members, areaManager, beginRow, beginCol, insert, updateMembers);
    }

    /** The same, the spread's cells changed when asked. */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager areaManager, int beginRow, Integer beginCol, boolean insert, boolean updateMembers, boolean lockCells, Object cellValues, Object styles) {
        // The flag named updateMembers decides whether spread cells change, and no update list is
        // collected; a null beginCol becomes 0, so nothing is written unless the value area starts
        // at column 0.
        setValueIntoSpreadManager(members, areaManager, beginRow, beginCol == null ? 0 : beginCol, updateMembers, null);
    }
}
