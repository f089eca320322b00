package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/** A dimension on the rows or columns of a template partition, with its members. */
public class DefaultRowColDimensionEntry implements IRowColDimensionEntry {

    private Object cellStyleInfo;
    private String defaultParentNum;
    private IDimension dimension;
    private Object exProp;
    private List<IDimensionMember> members = new ArrayList<>();
    private String propSettingString;
    private String viewId;
    private boolean floatValue;
    private boolean quickAddNew;
    private Object style;

    public void addOneMember(IDimensionMember arg0) {
        if (arg0 != null) {
            members.add(arg0);
        }
    }

    public Object getCellStyleInfo() {
        return cellStyleInfo;
    }

    public String getDefaultParentNum() {
        return defaultParentNum;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public Object getExProp() {
        return exProp;
    }

    public List<IDimensionMember> getMembers() {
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

    public void setDefaultParentNum(String arg0) {
        this.defaultParentNum = arg0;
    }

    public void setDimension(Object arg0) {
        this.dimension = (IDimension) arg0;
    }

    public void setExProp(Object arg0) {
        this.exProp = arg0;
    }

    public void setFloat(boolean arg0) {
        this.floatValue = arg0;
    }

    public void setMembers(List arg0) {
        this.members = (List<IDimensionMember>) arg0;
    }

    public void setPropSettingString(String arg0) {
        this.propSettingString = arg0;
    }

    public void setQuickAddNew(boolean arg0) {
        this.quickAddNew = arg0;
    }

    public void setStyle(Object arg0) {
        this.style = arg0;
    }

    public void setViewId(String arg0) {
        this.viewId = arg0;
    }
}
