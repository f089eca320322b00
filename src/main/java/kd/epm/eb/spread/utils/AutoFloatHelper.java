package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Set;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

public class AutoFloatHelper {

    private Set<Integer> insertedRowCols;
    private List<MultiAreaManager> listOfBottomAreas;
    private List<MultiAreaManager> listOfRightAreas;
    private Object updatedRowCols;
    private String actionType;
    private String areaOverLap;
    private boolean firstRefreshData;

    public String checkRowColOverlap() {
        throw new UnsupportedOperationException("checkRowColOverlap");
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

    public Object getUpdatedRowCols() {
        return updatedRowCols;
    }

    public void setActionType(String arg0) {
        this.actionType = arg0;
    }

    public void setAreaOverLap(String arg0) {
        this.areaOverLap = arg0;
    }

    public void setFirstRefreshData(boolean arg0) {
        this.firstRefreshData = arg0;
    }
}
