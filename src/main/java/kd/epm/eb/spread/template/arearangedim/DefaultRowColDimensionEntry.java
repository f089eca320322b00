/*
 * Holds one row or column dimension of a partition as a mutable bean: the dimension, its members,
 * and per-entry settings such as a view id, a default parent number, and the float and quick-add
 * flags. Members either build up through addOneMember or are replaced at once by setMembers.
 * getMembers hands back the live list, so a caller that adds to it changes this entry.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/** A dimension on the rows or columns of a template partition, with its members. */
public class DefaultRowColDimensionEntry implements IRowColDimensionEntry, Serializable {

    private Object cellStyleInfo;
    private String defaultParentNum;
    private IDimension dimension;
    private Object exProp;
    /**
     * Starts as an empty list, so addOneMember works on a new entry without a prior setMembers
     * call.
     */
    private List<IDimensionMember> members = new ArrayList<>();
    private String propSettingString;
    /**
     * Kept as a string. EbSpreadManager.resolveScopeByDimensionEntry parses it with Long.valueOf
     * and prefers it over the template's view for the dimension.
     */
    private String viewId;
    /**
     * When any entry of a partition has this flag, EbSpreadManager.layout sets its own hasFloat
     * flag.
     */
    private boolean isFloat;
    private boolean quickAddNew;
    private Object style;

    public void addOneMember(IDimensionMember member) {
        // A null member is dropped, so this method never puts a null into the list.
        if (member != null) {
            members.add(member);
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
        return isFloat;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setDefaultParentNum(String defaultParentNum) {
        this.defaultParentNum = defaultParentNum;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    public void setExProp(Object exProp) {
        this.exProp = exProp;
    }

    public void setFloat(boolean floatValue) {
        this.isFloat = floatValue;
    }

    public void setMembers(List<IDimensionMember> members) {
        this.members = members;
    }

    public void setPropSettingString(String propSettingString) {
        this.propSettingString = propSettingString;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setStyle(Object style) {
        this.style = style;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }
}
