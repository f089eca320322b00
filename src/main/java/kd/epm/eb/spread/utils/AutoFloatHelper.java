package kd.epm.eb.spread.utils;

import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

public class AutoFloatHelper {

    private Set<Integer> insertedRowCols = new LinkedHashSet<>();
    private List<MultiAreaManager> listOfBottomAreas = new ArrayList<>();
    private List<MultiAreaManager> listOfRightAreas = new ArrayList<>();
    private Set<Integer> updatedRowCols = new LinkedHashSet<>();
    private String actionType;
    private String areaOverLap;
    private String currentEntityMember;
    private boolean firstRefreshData;
    private String memberDisplayType;

    public String checkRowColOverlap() {
        throw new UnsupportedOperationException("checkRowColOverlap");
    }

    public static Object getFloatCellUserObject(MultiAreaManager arg0, int arg1, int arg2) {
        throw new UnsupportedOperationException("getFloatCellUserObject");
    }

    public Set<Integer> getInsertedRowCols() {
        return insertedRowCols;
    }

    public List<MultiAreaManager> getListOfBottomAreas(MultiAreaManager arg0) {
        throw new UnsupportedOperationException("getListOfBottomAreas");
    }

    public List<MultiAreaManager> getListOfRightAreas(MultiAreaManager arg0) {
        throw new UnsupportedOperationException("getListOfRightAreas");
    }

    public Set<Integer> getUpdatedRowCols() {
        return updatedRowCols;
    }

    public void setActionType(String arg0) {
        this.actionType = arg0;
    }

    public void setAreaOverLap(String arg0) {
        this.areaOverLap = arg0;
    }

    public void setCurrentEntityMember(String arg0) {
        this.currentEntityMember = arg0;
    }

    public void setFirstRefreshData(boolean arg0) {
        this.firstRefreshData = arg0;
    }

    public void setMemberDisplayType(String arg0) {
        this.memberDisplayType = arg0;
    }
}
