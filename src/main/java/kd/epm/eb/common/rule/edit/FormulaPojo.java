package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

public class FormulaPojo {
    private Boolean needDependBoolean;
    private String tipString;
    private String idString;
    private String typeString;
    private String numberString;
    private List<FormulaPojo> subFormulaPojoList;
    private String valueString;
    private FormulaPojo childFormulaPojo;
    private String toolEnumKeyString;
    private String keyString;
    private String callbackMethodNameString;
    private boolean newFun;
    private List<FormulaMembPojo> notMainMemberList;
    private String viewNumberString;
    private FormulaPojo childFormulaPojo2;
    private String showNumberString;
    private String mainDimNumber;
    private Long ruleId;
    private String mainMemberIdString;
    private String viewIdString;
    private Boolean removeBoolean;
    private Integer dimMemberRangeIndex;
    private FormulaPojo childFormulaPojoByAttributeVal;
    private Integer dimension2Index;
    private String uuidString;
    private StylePojo stylePojo;
    private String mainMemberNumberString;
    private Integer aggType;
    private boolean periodShift;
    private FormulaPojo attributePojo;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public void setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public void setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public void setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public void setCallbackMethodNameString(String callbackMethodNameString) {
        this.callbackMethodNameString = callbackMethodNameString;
    }

    public void setNewFun(boolean newFun) {
        this.newFun = newFun;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public void setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public FormulaPojo getChildFormulaPojo2() {
        return childFormulaPojo2;
    }

    public void setChildFormulaPojo2(FormulaPojo childFormulaPojo2) {
        this.childFormulaPojo2 = childFormulaPojo2;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public String getMainMemberIdString() {
        return mainMemberIdString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public Integer getDimMemberRangeIndex() {
        return dimMemberRangeIndex;
    }

    public void setDimMemberRangeIndex(Integer dimMemberRangeIndex) {
        this.dimMemberRangeIndex = dimMemberRangeIndex;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return childFormulaPojoByAttributeVal;
    }

    public void setChildFormulaPojoByAttributeVal(FormulaPojo childFormulaPojoByAttributeVal) {
        this.childFormulaPojoByAttributeVal = childFormulaPojoByAttributeVal;
    }

    public Integer getDimension2Index() {
        return dimension2Index;
    }

    public void setDimension2Index(Integer dimension2Index) {
        this.dimension2Index = dimension2Index;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
    }

    public String getMainMemberNumberString() {
        return mainMemberNumberString;
    }

    public void setMainMemberNumberString(String mainMemberNumberString) {
        this.mainMemberNumberString = mainMemberNumberString;
    }

    public void setAggType(Integer aggType) {
        this.aggType = aggType;
    }

    public void setPeriodShift(boolean periodShift) {
        this.periodShift = periodShift;
    }

    public FormulaPojo getAttributePojo() {
        return attributePojo;
    }

    public void setAttributePojo(FormulaPojo attributePojo) {
        this.attributePojo = attributePojo;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public void setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
    }

    public void setTipString(String tipString) {
        this.tipString = tipString;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public void setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
    }

    public Integer getAggType() {
        return aggType;
    }

    public Boolean getNeedDependBoolean() {
        return needDependBoolean;
    }
}
