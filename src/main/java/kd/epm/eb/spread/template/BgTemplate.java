/*
 * Holds a budget template's settings as a mutable bean; each field has a getter and a setter that
 * read or write it directly, with no checks, defaults or values derived from other fields.
 */
package kd.epm.eb.spread.template;

import java.io.Serializable;
import java.util.List;

/** The base information of a budget template: id, number, name, model, dataset, type and switches. */
public class BgTemplate implements Serializable {

    /**
     * Java serialization compares this id with the one stored in a serialized template and refuses
     * the stream with InvalidClassException when the two differ, so it stays fixed while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The object fields stay null until their setters are called, while the primitive fields start
     * as false or 0; a new template therefore reads false for every boolean switch and 0 for both
     * int fields.
     */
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
    /**
     * This boolean is a separate field from the String isReadOnly above, so setting either one
     * leaves the other unchanged.
     */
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

    /**
     * Returns the stored list itself rather than a copy, so changes a caller makes to it are seen
     * by this template and by any later reader.
     */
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

    /**
     * Returns the primitive field, so it is false until setRptReadOnly(true) is called.
     */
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

    public void setBizModel(Long bizModel) {
        this.bizModel = bizModel;
    }

    public void setCatalog(Long catalog) {
        this.catalog = catalog;
    }

    /**
     * The parameter is a primitive long, so null cannot be passed here; the value is boxed into
     * the Long field, which can only be null if this setter is never called.
     */
    public void setDatasetID(long datasetID) {
        this.datasetID = datasetID;
    }

    public void setDataunit(String dataunit) {
        this.dataunit = dataunit;
    }

    public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType) {
        this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
    }

    /**
     * Takes a raw List and keeps the same list, not a copy. The cast to List<Long> checks no
     * element, so element types are only checked when an element is later read as Long.
     */
    public void setDimRelations(List dimRelations) {
        this.dimRelations = (List<Long>) dimRelations;
    }

    public void setFloatcalculate(String floatcalculate) {
        this.floatcalculate = floatcalculate;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsDimRelation(String isDimRelation) {
        this.isDimRelation = isDimRelation;
    }

    public void setIsReadOnly(String isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRptReadOnly(boolean rptReadOnly) {
        this.rptReadOnly = rptReadOnly;
    }

    public void setRunExamineWhenOpenBoolean(boolean runExamineWhenOpenBoolean) {
        this.runExamineWhenOpenBoolean = runExamineWhenOpenBoolean;
    }

    public void setRunRuleWhenOpenBoolean(boolean runRuleWhenOpenBoolean) {
        this.runRuleWhenOpenBoolean = runRuleWhenOpenBoolean;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSyncCalcRule(boolean syncCalcRule) {
        this.syncCalcRule = syncCalcRule;
    }

    /**
     * The Integer argument is unboxed into the int field, so passing null throws
     * NullPointerException; for example, setTemplatetype(3) stores 3.
     */
    public void setTemplatetype(Integer templatetype) {
        this.templatetype = templatetype;
    }

    public void setTempversionString(String tempversionString) {
        this.tempversionString = tempversionString;
    }

    public void setVarBase(String varBase) {
        this.varBase = varBase;
    }

    public void setVirtualModeSwitch(boolean virtualModeSwitch) {
        this.virtualModeSwitch = virtualModeSwitch;
    }
}
