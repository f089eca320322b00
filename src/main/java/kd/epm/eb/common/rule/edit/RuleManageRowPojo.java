/*
 * Represents one row of the rule management view: a rule's identity, order, enable and read-only
 * state, its formulas, its ranges, its execute range and its dimension options, with ids held as
 * text. Setters store the argument as is and return this so a row is built in one chain.
 * ruleBatchIdString, individualRuleRangePojoList and disableCommonScopeBoolean are never assigned
 * by these methods, so they return null on a row built through them.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;

public class RuleManageRowPojo {
    private String ruleBatchIdString;
    /**
     * Kept apart from ruleRangePojoList; no method here merges the two lists.
     */
    private List<RuleRangePojo> individualRuleRangePojoList;
    private String mainDimViewNumberString;
    /**
     * Boxed, so it may be null; test it with Boolean.TRUE.equals rather than unboxing, which
     * throws NullPointerException on null.
     */
    private Boolean disableCommonScopeBoolean;
    private String noteString;
    private String selectDimensionNumberString;
    /**
     * Ids in this class are held as text; turning them back with Long.parseLong throws
     * NumberFormatException on null or non-numeric text.
     */
    private String idString;
    private String numberString;
    private String dimensionNumberString;
    /**
     * Boxed and null until set, so any sort on it needs a comparator that handles null.
     */
    private Integer orderNumberInteger;
    /**
     * Stored and returned by reference; an empty list and a null list are not told apart here.
     */
    private List<FormulaPojo> formulaPojoList;
    private List<RuleRangePojo> ruleRangePojoList;
    private String modelIdLongString;
    /**
     * Boxed, unlike enableBoolean, so it has three states: null, true and false.
     */
    private Boolean readOnlyBoolean;
    /**
     * Kept alongside executerangePojoList; setting one does not update the other, so callers keep
     * the two in step.
     */
    private String executerangeString;
    private String businessModelIdLongString;
    private String nameString;
    private String businessModelNameString;
    private List<OptionPojo> dimensionOptionPojoList;
    private String mainDimViewIdString;
    private String typeString;
    /**
     * Primitive, so a new row reads false until setEnableBoolean(true).
     */
    private boolean enableBoolean;
    private List<ExecuterangePojo> executerangePojoList;
    /**
     * The list and notLeafStoreDimListString are set by separate methods and the text is not
     * derived from the list here, so both must be set for them to agree; notLeafStoreDimTips is
     * set the same way.
     */
    private List<String> notLeafStoreDimStringList;
    private String notLeafStoreDimListString;
    private String notLeafStoreDimTips;
    /**
     * String-to-string map held by reference as passed to setRuleView; getRuleView returns the
     * same map.
     */
    private Map<String, String> ruleView;
    /**
     * Primitive, so it reads false until setSavedInDbBoolean(true).
     */
    private boolean savedInDbBoolean;
    private RuleDefinedConfig ruleDefinedConfig;

    public String getIdString() {
        return idString;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    /**
     * No setter here checks for null; a null argument is stored and later returned as null.
     */
    public RuleManageRowPojo setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
        return this;
    }

    public Integer getOrderNumberInteger() {
        return orderNumberInteger;
    }

    public RuleManageRowPojo setOrderNumberInteger(Integer orderNumberInteger) {
        this.orderNumberInteger = orderNumberInteger;
        return this;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public RuleManageRowPojo setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
        return this;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    /**
     * The list is stored by reference, so later changes by the caller show through
     * getRuleRangePojoList.
     */
    public RuleManageRowPojo setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
        return this;
    }

    public String getModelIdLongString() {
        return modelIdLongString;
    }

    public Boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public RuleManageRowPojo setReadOnlyBoolean(Boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
        return this;
    }

    public String getExecuterangeString() {
        return executerangeString;
    }

    public String getBusinessModelIdLongString() {
        return businessModelIdLongString;
    }

    public String getNameString() {
        return nameString;
    }

    public RuleManageRowPojo setBusinessModelNameString(String businessModelNameString) {
        this.businessModelNameString = businessModelNameString;
        return this;
    }

    public RuleManageRowPojo setDimensionOptionPojoList(List<OptionPojo> dimensionOptionPojoList) {
        this.dimensionOptionPojoList = dimensionOptionPojoList;
        return this;
    }

    public String getMainDimViewIdString() {
        return mainDimViewIdString;
    }

    public RuleManageRowPojo setMainDimViewIdString(String mainDimViewIdString) {
        this.mainDimViewIdString = mainDimViewIdString;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public boolean getEnableBoolean() {
        return enableBoolean;
    }

    public RuleManageRowPojo setEnableBoolean(boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
        return this;
    }

    public List<ExecuterangePojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public RuleManageRowPojo setExecuterangePojoList(List<ExecuterangePojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
        return this;
    }

    public RuleManageRowPojo setNotLeafStoreDimStringList(List<String> notLeafStoreDimStringList) {
        this.notLeafStoreDimStringList = notLeafStoreDimStringList;
        return this;
    }

    public RuleManageRowPojo setNotLeafStoreDimListString(String notLeafStoreDimListString) {
        this.notLeafStoreDimListString = notLeafStoreDimListString;
        return this;
    }

    public RuleManageRowPojo setNotLeafStoreDimTips(String notLeafStoreDimTips) {
        this.notLeafStoreDimTips = notLeafStoreDimTips;
        return this;
    }

    public RuleManageRowPojo setRuleView(Map<String, String> ruleView) {
        this.ruleView = ruleView;
        return this;
    }

    public RuleManageRowPojo setSavedInDbBoolean(boolean savedInDbBoolean) {
        this.savedInDbBoolean = savedInDbBoolean;
        return this;
    }

    public RuleManageRowPojo setRuleDefinedConfig(RuleDefinedConfig ruleDefinedConfig) {
        this.ruleDefinedConfig = ruleDefinedConfig;
        return this;
    }

    public RuleManageRowPojo setSelectDimensionNumberString(String selectDimensionNumberString) {
        this.selectDimensionNumberString = selectDimensionNumberString;
        return this;
    }

    public RuleManageRowPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public RuleManageRowPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public RuleManageRowPojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public RuleManageRowPojo setNoteString(String noteString) {
        this.noteString = noteString;
        return this;
    }

    public RuleManageRowPojo setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
        return this;
    }

    public RuleManageRowPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public List<String> getNotLeafStoreDimStringList() {
        return notLeafStoreDimStringList;
    }

    public RuleManageRowPojo setModelIdLongString(String modelIdLongString) {
        this.modelIdLongString = modelIdLongString;
        return this;
    }

    public RuleManageRowPojo setBusinessModelIdLongString(String businessModelIdLongString) {
        this.businessModelIdLongString = businessModelIdLongString;
        return this;
    }

    public String getNoteString() {
        return noteString;
    }

    public Boolean getDisableCommonScopeBoolean() {
        return disableCommonScopeBoolean;
    }

    public RuleManageRowPojo setMainDimViewNumberString(String mainDimViewNumberString) {
        this.mainDimViewNumberString = mainDimViewNumberString;
        return this;
    }

    public String getMainDimViewNumberString() {
        return mainDimViewNumberString;
    }

    public List<RuleRangePojo> getIndividualRuleRangePojoList() {
        return individualRuleRangePojoList;
    }

    public RuleDefinedConfig getRuleDefinedConfig() {
        return ruleDefinedConfig;
    }

    public String getRuleBatchIdString() {
        return ruleBatchIdString;
    }

    public Map<String, String> getRuleView() {
        return ruleView;
    }
}
