package kd.epm.eb.spread.template.arearangedim;

import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class DefaultRowColDimensionEntry implements IRowColDimensionEntry {

    private Object cellStyleInfo;
    private Object defaultParentNum;
    private IDimension dimension;
    private Object exProp;
    private Object members;
    private String propSettingString;
    private String viewId;
    private boolean floatValue;
    private boolean quickAddNew;

    public void addOneMember(IDimensionMember arg0) {
        throw new UnsupportedOperationException("addOneMember");
    }

    public Object getCellStyleInfo() {
        return cellStyleInfo;
    }

    public Object getDefaultParentNum() {
        return defaultParentNum;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public Object getExProp() {
        return exProp;
    }

    public Object getMembers() {
        return members;
    }

    public String getPropSettingString() {
        return propSettingString;
    }

    public String getViewId() {
        return viewId;
    }

    public boolean isFloat() {
        return floatValue;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setDimension(Object arg0) {
        this.dimension = (IDimension) arg0;
    }

    public void setFloat(boolean arg0) {
        this.floatValue = arg0;
    }

    public void setMembers(List arg0) {
        this.members = arg0;
    }

    public void setPropSettingString(String arg0) {
        this.propSettingString = arg0;
    }

    public void setViewId(String arg0) {
        this.viewId = arg0;
    }
}
