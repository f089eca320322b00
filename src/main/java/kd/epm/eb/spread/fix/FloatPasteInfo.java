/*
 * Holds one pasted value of a float row together with its dimension, the member it names (number,
 * name, parent, selected id, view), the int codes of checking and handling it, and its default
 * properties. It is a plain bean of getters and setters with no logic. Being Serializable, it can
 * be stored, but each PropertyObj in dimPropertys must then be serializable too.
 */
package kd.epm.eb.spread.fix;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;

/** A value pasted into a float row of a fixed report, and what is to become of it (kept in a page's cache between pages). */
public class FloatPasteInfo implements Serializable {

    /**
     * Fixed, so stored instances still load after changes that keep the fields compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * checkResult and deal are int codes with no meaning defined here. Both read 0 until set.
     */
    private int checkResult;
    private int deal;
    /**
     * Starts empty, so the getter returns a map until setDefaultProp replaces it, null included.
     * The getter hands out the map itself.
     */
    private Map<String,Map<String,String>> defaultProp = new LinkedHashMap<>();
    private String dimNumber;
    private List<PropertyObj> dimPropertys = new ArrayList<>();
    private String name;
    private String number;
    private String parentNumber;
    private String pasteValue;
    private String position;
    /**
     * Null until set. Unboxing it while unset throws NullPointerException.
     */
    private Long selectedId;
    private Long viewId;
    private boolean quickAddNew;
    private String areaIndex;

    public int getCheckResult() {
        return checkResult;
    }

    public int getDeal() {
        return deal;
    }

    public Map<String,Map<String,String>> getDefaultProp() {
        return defaultProp;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public List<PropertyObj> getDimPropertys() {
        return dimPropertys;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public String getPasteValue() {
        return pasteValue;
    }

    public String getPosition() {
        return position;
    }

    public Long getSelectedId() {
        return selectedId;
    }

    public Long getViewId() {
        return viewId;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setAreaIndex(String areaIndex) {
        this.areaIndex = areaIndex;
    }

    public void setCheckResult(int checkResult) {
        this.checkResult = checkResult;
    }

    public void setDeal(int deal) {
        this.deal = deal;
    }

    public void setDefaultProp(Map<String,Map<String,String>> defaultProp) {
        this.defaultProp = defaultProp;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setDimPropertys(List<PropertyObj> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public void setPasteValue(String pasteValue) {
        this.pasteValue = pasteValue;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    public void setSelectedId(Long selectedId) {
        this.selectedId = selectedId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }
}
