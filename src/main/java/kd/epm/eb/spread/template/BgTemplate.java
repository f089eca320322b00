package kd.epm.eb.spread.template;

import java.util.List;

/** The base information of a budget template: id, number, name, model, dataset, type and switches. */
public class BgTemplate implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizModel;
    private Long catalog;
    private Long datasetID;
    private String dataunit;
    private int dimMemDefaultDisplayType;
    private List<Long> dimRelations;
    private String floatcalculate;
    private Long id;
    private String isDimRelation;
    private String isReadOnly;
    private String localName;
    private Long modelID;
    private String name;
    private String number;
    private boolean rptReadOnly;
    private boolean runExamineWhenOpenBoolean;
    private boolean runRuleWhenOpenBoolean;
    private String status;
    private int templatetype;
    private String tempversionString;
    private String varBase;
    private boolean virtualModeSwitch;
    private boolean syncCalcRule;

    public Long getBizModel() {
        return bizModel;
    }

    public Long getCatalog() {
        return catalog;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public String getDataunit() {
        return dataunit;
    }

    public int getDimMemDefaultDisplayType() {
        return dimMemDefaultDisplayType;
    }

    public List<Long> getDimRelations() {
        return dimRelations;
    }

    public String getFloatcalculate() {
        return floatcalculate;
    }

    public Long getId() {
        return id;
    }

    public String getIsDimRelation() {
        return isDimRelation;
    }

    public String getIsReadOnly() {
        return isReadOnly;
    }

    public String getLocalName() {
        return localName;
    }

    public Long getModelID() {
        return modelID;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean getRptReadOnly() {
        return rptReadOnly;
    }

    public boolean getRunExamineWhenOpenBoolean() {
        return runExamineWhenOpenBoolean;
    }

    public boolean getRunRuleWhenOpenBoolean() {
        return runRuleWhenOpenBoolean;
    }

    public String getStatus() {
        return status;
    }

    public int getTemplatetype() {
        return templatetype;
    }

    public String getTempversionString() {
        return tempversionString;
    }

    public String getVarBase() {
        return varBase;
    }

    public boolean getVirtualModeSwitch() {
        return virtualModeSwitch;
    }

    public boolean isSyncCalcRule() {
        return syncCalcRule;
    }

    public void setBizModel(Long arg0) {
        this.bizModel = arg0;
    }

    public void setCatalog(Long arg0) {
        this.catalog = arg0;
    }

    public void setDatasetID(long arg0) {
        this.datasetID = (Long) (Object) arg0;
    }

    public void setDataunit(String arg0) {
        this.dataunit = arg0;
    }

    public void setDimMemDefaultDisplayType(int arg0) {
        this.dimMemDefaultDisplayType = arg0;
    }

    public void setDimRelations(List arg0) {
        this.dimRelations = (List<Long>) arg0;
    }

    public void setFloatcalculate(String arg0) {
        this.floatcalculate = arg0;
    }

    public void setId(Long arg0) {
        this.id = arg0;
    }

    public void setIsDimRelation(String arg0) {
        this.isDimRelation = arg0;
    }

    public void setIsReadOnly(String arg0) {
        this.isReadOnly = arg0;
    }

    public void setLocalName(String arg0) {
        this.localName = arg0;
    }

    public void setModelID(Long arg0) {
        this.modelID = arg0;
    }

    public void setName(String arg0) {
        this.name = arg0;
    }

    public void setNumber(String arg0) {
        this.number = arg0;
    }

    public void setRptReadOnly(boolean arg0) {
        this.rptReadOnly = arg0;
    }

    public void setRunExamineWhenOpenBoolean(boolean arg0) {
        this.runExamineWhenOpenBoolean = arg0;
    }

    public void setRunRuleWhenOpenBoolean(boolean arg0) {
        this.runRuleWhenOpenBoolean = arg0;
    }

    public void setStatus(String arg0) {
        this.status = arg0;
    }

    public void setSyncCalcRule(boolean arg0) {
        this.syncCalcRule = arg0;
    }

    public void setTemplatetype(Integer arg0) {
        this.templatetype = (int) arg0;
    }

    public void setTempversionString(String arg0) {
        this.tempversionString = arg0;
    }

    public void setVarBase(String arg0) {
        this.varBase = arg0;
    }

    public void setVirtualModeSwitch(boolean arg0) {
        this.virtualModeSwitch = arg0;
    }
}
