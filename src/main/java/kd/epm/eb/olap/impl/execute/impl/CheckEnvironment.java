/*
 * Shared mutable state for one check pass over a parsed formula tree: IExpress.doCheck
 * implementations read setup values from it and write findings into it. In BinaryExpr, an "=" node
 * stores its left member's name as leftMemKey before it checks the right side. MdxMemberExpr then
 * adds to rightMemberKeys each name that differs from that key. WordExpr sets ifHasNotParam when
 * it has no arguments. So leftMemKey must be set before the right side is checked, and because the
 * class has no reset, one instance serves one formula.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

/** What the check of a rule formula knows (model, dataset, target, formula members, functions) and what it finds. */
public class CheckEnvironment {

    /**
     * The first four collections start empty and have no setters, so nodes fill them through the
     * live maps and sets their getters return.
     */
    private Map<String,String> funKeyRefMemKeyMap = new LinkedHashMap<>();
    private Set<String> hasPeriodShiftMemberSet = new LinkedHashSet<>();
    private Map<String,Integer> memberAggTypeMap = new LinkedHashMap<>();
    /**
     * Being a set, it keeps each member key once, however often it appears on the right side, in
     * order of first appearance.
     */
    private Set<String> rightMemberKeys = new LinkedHashSet<>();
    /**
     * Once a node sets this to true, none of the shown nodes sets it back to false.
     */
    private boolean ifHasNotParam;
    private Long dataSetId;
    private Map<String,FormulaPojo> formulaPojoMap = new LinkedHashMap<>();
    private Map<String,IRuleFunction> functionMap = new LinkedHashMap<>();
    private String leftMemKey;
    private String mainDimNumber;
    private String metricDataType;
    private Long modelId;

    public Map<String,String> getFunKeyRefMemKeyMap() {
        return funKeyRefMemKeyMap;
    }

    public Set<String> getHasPeriodShiftMemberSet() {
        return hasPeriodShiftMemberSet;
    }

    public Map<String,Integer> getMemberAggTypeMap() {
        return memberAggTypeMap;
    }

    public Set<String> getRightMemberKeys() {
        return rightMemberKeys;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    /**
     * Replaces the map wholesale, so the caller's map is shared; passing null makes
     * getFormulaPojoMap return null.
     */
    public void setFormulaPojoMap(Map<String,FormulaPojo> formulaPojoMap) {
        this.formulaPojoMap = formulaPojoMap;
    }

    public void setFunctionMap(Map<String,IRuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public String getLeftMemKey() {
        return leftMemKey;
    }

    public void setIfHasNotParam(boolean ifHasNotParam) {
        this.ifHasNotParam = ifHasNotParam;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public String getMainDimNumber() {
        return mainDimNumber;
    }

    public String getMetricDataType() {
        return metricDataType;
    }

    public Map<String,FormulaPojo> getFormulaPojoMap() {
        return formulaPojoMap;
    }

    public Map<String,IRuleFunction> getFunctionMap() {
        return functionMap;
    }

    /**
     * BinaryExpr calls this only while the key is still null, so the first "=" with a member on
     * its left sets the key for the whole pass.
     */
    public void setLeftMemKey(String leftMemKey) {
        this.leftMemKey = leftMemKey;
    }

    public void setMainDimNumber(String mainDimNumber) {
        this.mainDimNumber = mainDimNumber;
    }

    public void setMetricDataType(String metricDataType) {
        this.metricDataType = metricDataType;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
