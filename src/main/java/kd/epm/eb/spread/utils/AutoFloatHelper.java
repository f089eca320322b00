package kd.epm.eb.spread.utils;

import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.FloatRows;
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
    private List<Member> valueIntoSpreadManager = new ArrayList<>();

    public void autoFloatByMember(List<FloatRows> arg0, int arg1, boolean arg2) {
        throw new UnsupportedOperationException("autoFloatByMember");
    }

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

    public void setValueIntoSpreadManager(List<Member> arg0, MultiAreaManager arg1, int arg2, int arg3, boolean arg4, List<Map<String,Object>> arg5) {
        throw new UnsupportedOperationException("setValueIntoSpreadManager");
    }

    public void setValueIntoSpreadManager(List<Member> arg0, MultiAreaManager arg1, int arg2, Integer arg3, boolean arg4, boolean arg5, boolean arg6, Object arg7, Object arg8) {
        throw new UnsupportedOperationException("setValueIntoSpreadManager");
    }
}
