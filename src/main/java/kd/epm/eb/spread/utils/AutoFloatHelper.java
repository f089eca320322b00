package kd.epm.eb.spread.utils;

import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.common.utils.RangeModel;
import kd.bos.form.IFormView;
import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

/** Floating rows of fixed reports: which areas move when an area grows, and the rows inserted or updated. */
public class AutoFloatHelper {

    private final IFormView view;
    private final IEbSpreadManager spreadManager;
    private final ISpreadContainer spreadContainer;
    private final ITemplateModel templateModel;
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

    private Set<Integer> insertedRowCols = new LinkedHashSet<>();
    private Set<Integer> updatedRowCols = new LinkedHashSet<>();
    private String actionType;
    private String areaOverLap;
    private String currentEntityMember;
    private boolean firstRefreshData;
    private int memberDisplayType;
    private List<Member> valueIntoSpreadManager = new ArrayList<>();

    public void autoFloatByMember(List<FloatRows> floatRows, int viewRowCount, boolean refreshAllAreas) {
        throw new UnsupportedOperationException("autoFloatByMember");
    }

    /** The indexes of areas (joined by ",") whose ranges overlap another area's; "" when none do. */
    public String checkRowColOverlap() {
        List<MultiAreaManager> all = areas();
        Set<String> overlapping = new LinkedHashSet<>();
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
            if (other != area && a != null && b != null && b.getX_start() > a.getX_end()
                    && b.getY_start() <= a.getY_end() && b.getY_end() >= a.getY_start()) {
                result.add(other);
            }
        }
        return result;
    }

    private List<MultiAreaManager> areas() {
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

    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }

    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager areaManager, int beginRow, int beginCol, boolean insert, List<Map<String,Object>> updateMembers) {
        throw new UnsupportedOperationException("setValueIntoSpreadManager");
    }

    /** The same; the members come from an import when asked. */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager areaManager, int beginRow, int beginCol, boolean insert,
            boolean fromImport, List<Map<String, Object>> updateMembers) {
        this.fromImport = fromImport;
        setValueIntoSpreadManager(members, areaManager, beginRow, beginCol, insert, updateMembers);
    }

    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager areaManager, int beginRow, Integer beginCol, boolean insert, boolean updateMembers, boolean lockCells, Object cellValues, Object styles) {
        throw new UnsupportedOperationException("setValueIntoSpreadManager");
    }
}
