package kd.epm.eb.common.rule.edit;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;

public class RuleManageRowPojo {
    private String ruleBatchIdString;
    private List<RuleRangePojo> individualRuleRangePojoList;
    private String mainDimViewNumberString;
    private Boolean disableCommonScopeBoolean;
    private String noteString;
    private String selectDimensionNumberString;
    private String idString;
    private String numberString;
    private String dimensionNumberString;
    private Integer orderNumberInteger;
    private List<FormulaPojo> formulaPojoList;
    private List<RuleRangePojo> ruleRangePojoList;
    private String modelIdLongString;
    private boolean readOnlyBoolean;
    private String executerangeString;
    private String businessModelIdLongString;
    private String nameString;
    private String businessModelNameString;
    private List<OptionPojo> dimensionOptionPojoList;
    private String mainDimViewIdString;
    private String typeString;
    private boolean enableBoolean;
    private List<ExecuterangePojo> executerangePojoList;
    private List<String> notLeafStoreDimStringList;
    private String notLeafStoreDimListString;
    private String notLeafStoreDimTips;
    private Map<String, String> ruleView;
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

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public Integer getOrderNumberInteger() {
        return orderNumberInteger;
    }

    public void setOrderNumberInteger(Integer orderNumberInteger) {
        this.orderNumberInteger = orderNumberInteger;
    }

    public List<FormulaPojo> getFormulaPojoList() {
        return formulaPojoList;
    }

    public void setFormulaPojoList(List<FormulaPojo> formulaPojoList) {
        this.formulaPojoList = formulaPojoList;
    }

    public List<RuleRangePojo> getRuleRangePojoList() {
        return ruleRangePojoList;
    }

    public void setRuleRangePojoList(List<RuleRangePojo> ruleRangePojoList) {
        this.ruleRangePojoList = ruleRangePojoList;
    }

    public String getModelIdLongString() {
        return modelIdLongString;
    }

    public boolean getReadOnlyBoolean() {
        return readOnlyBoolean;
    }

    public void setReadOnlyBoolean(boolean readOnlyBoolean) {
        this.readOnlyBoolean = readOnlyBoolean;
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

    public void setBusinessModelNameString(String businessModelNameString) {
        this.businessModelNameString = businessModelNameString;
    }

    public void setDimensionOptionPojoList(List<OptionPojo> dimensionOptionPojoList) {
        this.dimensionOptionPojoList = dimensionOptionPojoList;
    }

    public String getMainDimViewIdString() {
        return mainDimViewIdString;
    }

    public void setMainDimViewIdString(String mainDimViewIdString) {
        this.mainDimViewIdString = mainDimViewIdString;
    }

    public String getTypeString() {
        return typeString;
    }

    public boolean getEnableBoolean() {
        return enableBoolean;
    }

    public void setEnableBoolean(boolean enableBoolean) {
        this.enableBoolean = enableBoolean;
    }

    public List<ExecuterangePojo> getExecuterangePojoList() {
        return executerangePojoList;
    }

    public void setExecuterangePojoList(List<ExecuterangePojo> executerangePojoList) {
        this.executerangePojoList = executerangePojoList;
    }

    public void setNotLeafStoreDimStringList(List<String> notLeafStoreDimStringList) {
        this.notLeafStoreDimStringList = notLeafStoreDimStringList;
    }

    public void setNotLeafStoreDimListString(String notLeafStoreDimListString) {
        this.notLeafStoreDimListString = notLeafStoreDimListString;
    }

    public void setNotLeafStoreDimTips(String notLeafStoreDimTips) {
        this.notLeafStoreDimTips = notLeafStoreDimTips;
    }

    public void setRuleView(Map<String, String> ruleView) {
        this.ruleView = ruleView;
    }

    public void setSavedInDbBoolean(boolean savedInDbBoolean) {
        this.savedInDbBoolean = savedInDbBoolean;
    }

    public void setRuleDefinedConfig(RuleDefinedConfig ruleDefinedConfig) {
        this.ruleDefinedConfig = ruleDefinedConfig;
    }

    public void setSelectDimensionNumberString(String selectDimensionNumberString) {
        this.selectDimensionNumberString = selectDimensionNumberString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setNoteString(String noteString) {
        this.noteString = noteString;
    }

    public void setExecuterangeString(String executerangeString) {
        this.executerangeString = executerangeString;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public List<String> getNotLeafStoreDimStringList() {
        return notLeafStoreDimStringList;
    }

    public void setModelIdLongString(String modelIdLongString) {
        this.modelIdLongString = modelIdLongString;
    }

    public void setBusinessModelIdLongString(String businessModelIdLongString) {
        this.businessModelIdLongString = businessModelIdLongString;
    }

    public String getNoteString() {
        return noteString;
    }

    public Boolean getDisableCommonScopeBoolean() {
        return disableCommonScopeBoolean;
    }

    public void setMainDimViewNumberString(String mainDimViewNumberString) {
        this.mainDimViewNumberString = mainDimViewNumberString;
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
