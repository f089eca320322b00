package kd.epm.eb.olap.impl.execute.impl;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;

public class CheckEnvironment {

    private Map<String,Set<String>> funKeyRefMemKeyMap = new LinkedHashMap<>();
    private List<String> hasPeriodShiftMemberSet = new ArrayList<>();
    private Map<String,String> memberAggTypeMap = new LinkedHashMap<>();
    private Set<String> rightMemberKeys = new LinkedHashSet<>();
    private boolean ifHasNotParam;
    private Long dataSetId;
    private Map<String,FormulaPojo> formulaPojoMap = new LinkedHashMap<>();
    private Map<String,IRuleFunction> functionMap = new LinkedHashMap<>();
    private String leftMemKey;
    private String mainDimNumber;
    private String metricDataType;
    private Long modelId;

    public Map<String,Set<String>> getFunKeyRefMemKeyMap() {
        return funKeyRefMemKeyMap;
    }

    public List<String> getHasPeriodShiftMemberSet() {
        return hasPeriodShiftMemberSet;
    }

    public Map<String,String> getMemberAggTypeMap() {
        return memberAggTypeMap;
    }

    public Set<String> getRightMemberKeys() {
        return rightMemberKeys;
    }

    public boolean isIfHasNotParam() {
        return ifHasNotParam;
    }

    public void setDataSetId(Long arg0) {
        this.dataSetId = arg0;
    }

    public void setFormulaPojoMap(Map<String,FormulaPojo> arg0) {
        this.formulaPojoMap = arg0;
    }

    public void setFunctionMap(Map<String,IRuleFunction> arg0) {
        this.functionMap = arg0;
    }

    public void setLeftMemKey(String arg0) {
        this.leftMemKey = arg0;
    }

    public void setMainDimNumber(String arg0) {
        this.mainDimNumber = arg0;
    }

    public void setMetricDataType(String arg0) {
        this.metricDataType = arg0;
    }

    public void setModelId(Long arg0) {
        this.modelId = arg0;
    }
}
