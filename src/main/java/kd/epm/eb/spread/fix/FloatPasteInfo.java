package kd.epm.eb.spread.fix;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.dimension.property.PropertyObj;

public class FloatPasteInfo {

    private int checkResult;
    private int deal;
    private Map<String,Map<String,String>> defaultProp = new LinkedHashMap<>();
    private String dimNumber;
    private List<PropertyObj> dimPropertys = new ArrayList<>();
    private String name;
    private String number;
    private String parentNumber;
    private String pasteValue;
    private String position;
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

    public void setAreaIndex(String arg0) {
        this.areaIndex = arg0;
    }

    public void setCheckResult(int arg0) {
        this.checkResult = arg0;
    }

    public void setDeal(int arg0) {
        this.deal = arg0;
    }

    public void setDefaultProp(Map<String,Map<String,String>> arg0) {
        this.defaultProp = arg0;
    }

    public void setDimNumber(String arg0) {
        this.dimNumber = arg0;
    }

    public void setDimPropertys(List<PropertyObj> arg0) {
        this.dimPropertys = arg0;
    }

    public void setName(String arg0) {
        this.name = arg0;
    }

    public void setNumber(String arg0) {
        this.number = arg0;
    }

    public void setParentNumber(String arg0) {
        this.parentNumber = arg0;
    }

    public void setPasteValue(String arg0) {
        this.pasteValue = arg0;
    }

    public void setPosition(String arg0) {
        this.position = arg0;
    }

    public void setQuickAddNew(boolean arg0) {
        this.quickAddNew = arg0;
    }

    public void setSelectedId(Long arg0) {
        this.selectedId = arg0;
    }

    public void setViewId(Long arg0) {
        this.viewId = arg0;
    }
}
