/*
 * Models one node of a rule formula with its type, number, value, key, display text, style, and
 * the ids of the rule, main member and view. Nodes nest: each one holds a list of sub formulas,
 * two child formulas, a child taken by attribute value and an attribute formula, all of type
 * FormulaPojo, so one object can head a structure of any depth. Every setter except
 * setNeedDependBoolean returns this for chaining; that one returns nothing and so ends a chain.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.StylePojo;

public class FormulaPojo {
    /**
     * Boxed, so null means never set and unboxing it throws NullPointerException; the same holds
     * for removeBoolean, ruleId, aggType, dimMemberRangeIndex and dimension2Index.
     */
    private Boolean needDependBoolean;
    private String tipString;
    private String idString;
    private String typeString;
    private String numberString;
    /**
     * The setter stores the given list itself, not a copy, so later changes the caller makes to it
     * show through this object; notMainMemberList is stored the same way.
     */
    private List<FormulaPojo> subFormulaPojoList;
    private String valueString;
    /**
     * childFormulaPojo, childFormulaPojo2, childFormulaPojoByAttributeVal and attributePojo each
     * hold one nested formula, while subFormulaPojoList holds any number of them.
     */
    private FormulaPojo childFormulaPojo;
    private String toolEnumKeyString;
    private String keyString;
    private String callbackMethodNameString;
    /**
     * newFun and periodShift are primitives that read false until set; periodShift is read through
     * getPeriodShift rather than an is-prefixed getter.
     */
    private boolean newFun;
    /**
     * Members other than the main one; the main member is described separately by mainDimNumber,
     * mainMemberIdString and mainMemberNumberString.
     */
    private List<FormulaMembPojo> notMainMemberList;
    private String viewNumberString;
    private FormulaPojo childFormulaPojo2;
    private String showNumberString;
    private String mainDimNumber;
    /**
     * ruleId is a Long, while idString, mainMemberIdString and viewIdString carry their ids as
     * text.
     */
    private Long ruleId;
    private String mainMemberIdString;
    private String viewIdString;
    private Boolean removeBoolean;
    private Integer dimMemberRangeIndex;
    private FormulaPojo childFormulaPojoByAttributeVal;
    private Integer dimension2Index;
    private String uuidString;
    /**
     * The same StylePojo type that FuzzyMatchingPojo holds.
     */
    private StylePojo stylePojo;
    private String mainMemberNumberString;
    private Integer aggType;
    private boolean periodShift;
    private FormulaPojo attributePojo;

    public String getTypeString() {
        return typeString;
    }

    public FormulaPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public FormulaPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public List<FormulaPojo> getSubFormulaPojoList() {
        return subFormulaPojoList;
    }

    public FormulaPojo setSubFormulaPojoList(List<FormulaPojo> subFormulaPojoList) {
        this.subFormulaPojoList = subFormulaPojoList;
        return this;
    }

    public String getValueString() {
        return valueString;
    }

    public FormulaPojo setValueString(String valueString) {
        this.valueString = valueString;
        return this;
    }

    public FormulaPojo getChildFormulaPojo() {
        return childFormulaPojo;
    }

    public FormulaPojo setChildFormulaPojo(FormulaPojo childFormulaPojo) {
        this.childFormulaPojo = childFormulaPojo;
        return this;
    }

    public String getToolEnumKeyString() {
        return toolEnumKeyString;
    }

    public FormulaPojo setToolEnumKeyString(String toolEnumKeyString) {
        this.toolEnumKeyString = toolEnumKeyString;
        return this;
    }

    public String getKeyString() {
        return keyString;
    }

    public FormulaPojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }

    public FormulaPojo setCallbackMethodNameString(String callbackMethodNameString) {
        this.callbackMethodNameString = callbackMethodNameString;
        return this;
    }

    public FormulaPojo setNewFun(boolean newFun) {
        this.newFun = newFun;
        return this;
    }

    public List<FormulaMembPojo> getNotMainMemberList() {
        return notMainMemberList;
    }

    public FormulaPojo setNotMainMemberList(List<FormulaMembPojo> notMainMemberList) {
        this.notMainMemberList = notMainMemberList;
        return this;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public FormulaPojo setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
        return this;
    }

    public FormulaPojo getChildFormulaPojo2() {
        return childFormulaPojo2;
    }

    public FormulaPojo setChildFormulaPojo2(FormulaPojo childFormulaPojo2) {
        this.childFormulaPojo2 = childFormulaPojo2;
        return this;
    }

    public FormulaPojo setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
        return this;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public FormulaPojo setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
        return this;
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

    public FormulaPojo setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
        return this;
    }

    public Boolean getRemoveBoolean() {
        return removeBoolean;
    }

    public Integer getDimMemberRangeIndex() {
        return dimMemberRangeIndex;
    }

    public FormulaPojo setDimMemberRangeIndex(Integer dimMemberRangeIndex) {
        this.dimMemberRangeIndex = dimMemberRangeIndex;
        return this;
    }

    public FormulaPojo getChildFormulaPojoByAttributeVal() {
        return childFormulaPojoByAttributeVal;
    }

    public FormulaPojo setChildFormulaPojoByAttributeVal(FormulaPojo childFormulaPojoByAttributeVal) {
        this.childFormulaPojoByAttributeVal = childFormulaPojoByAttributeVal;
        return this;
    }

    public Integer getDimension2Index() {
        return dimension2Index;
    }

    public FormulaPojo setDimension2Index(Integer dimension2Index) {
        this.dimension2Index = dimension2Index;
        return this;
    }

    public String getUuidString() {
        return uuidString;
    }

    public FormulaPojo setStylePojo(StylePojo stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public String getMainMemberNumberString() {
        return mainMemberNumberString;
    }

    public FormulaPojo setMainMemberNumberString(String mainMemberNumberString) {
        this.mainMemberNumberString = mainMemberNumberString;
        return this;
    }

    public FormulaPojo setAggType(Integer aggType) {
        this.aggType = aggType;
        return this;
    }

    public FormulaPojo setPeriodShift(boolean periodShift) {
        this.periodShift = periodShift;
        return this;
    }

    public FormulaPojo getAttributePojo() {
        return attributePojo;
    }

    public FormulaPojo setAttributePojo(FormulaPojo attributePojo) {
        this.attributePojo = attributePojo;
        return this;
    }

    public FormulaPojo setUuidString(String uuidString) {
        this.uuidString = uuidString;
        return this;
    }

    public FormulaPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public FormulaPojo setMainMemberIdString(String mainMemberIdString) {
        this.mainMemberIdString = mainMemberIdString;
        return this;
    }

    public FormulaPojo setTipString(String tipString) {
        this.tipString = tipString;
        return this;
    }

    public FormulaPojo setRuleId(Long ruleId) {
        this.ruleId = ruleId;
        return this;
    }

    public FormulaPojo setRemoveBoolean(Boolean removeBoolean) {
        this.removeBoolean = removeBoolean;
        return this;
    }

    public Integer getAggType() {
        return aggType;
    }

    public Boolean getNeedDependBoolean() {
        return needDependBoolean;
    }

    public boolean isNewFun() {
        return newFun;
    }

    public String getIdString() {
        return idString;
    }

    public void setNeedDependBoolean(Boolean needDependBoolean) {
        this.needDependBoolean = needDependBoolean;
    }

    public boolean getPeriodShift() {
        return periodShift;
    }
}
