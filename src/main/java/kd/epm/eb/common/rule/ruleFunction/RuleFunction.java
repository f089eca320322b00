package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

public class RuleFunction {
    private Map<String, Object> allVals;
    private String functionShowStr;
    private String functionKey;
    private String functionName;

    public Map<String, Object> getAllVals() {
        return allVals;
    }

    public void setAllVals(Map<String, Object> allVals) {
        this.allVals = allVals;
    }

    public String getFunctionShowStr() {
        return functionShowStr;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public String getFunctionName() {
        return functionName;
    }
}
