package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 规则函数。以 JSON（functionKey、functionName、allVals、functionShowStr、bizRuleId）保存与传递，
 * 见 RuleFunctionFactory.fromJsonString。
 */
public class RuleFunction implements IRuleFunction, Serializable {
    private static final long serialVersionUID = 1L;

    private String functionKey;
    private String functionName;
    private Map<String, Object> allVals = new LinkedHashMap<>();
    private String functionShowStr;
    private Long bizRuleId;

    public RuleFunction() {
    }

    public RuleFunction(String functionKey, String functionName) {
        this.functionKey = functionKey;
        this.functionName = functionName;
    }

    @Override
    public String getFunctionKey() {
        return functionKey;
    }

    @Override
    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public Map<String, Object> getAllVals() {
        return allVals;
    }

    @Override
    public void setAllVals(Map<String, Object> allVals) {
        this.allVals = allVals == null ? new LinkedHashMap<>() : allVals;
    }

    @Override
    public void setValue(String key, String value) {
        allVals.put(key, value);
    }

    @Override
    public String getFunctionShowStr() {
        return functionShowStr;
    }

    @Override
    public void setFunctionShowStr(String functionShowStr) {
        this.functionShowStr = functionShowStr;
    }

    /** 所属业务规则 */
    @Override
    public Long getBizRuleId() {
        return bizRuleId;
    }

    @Override
    public void setBizRuleId(Long bizRuleId) {
        this.bizRuleId = bizRuleId;
    }

    /**
     * The function's record of eb_rulefunctionsentity (table t_eb_rulefunction): ruleid,
     * functiontype (the function's name), functionkey, functionshowstr, functioninfostr (the
     * parameter values as JSON).
     */
    @Override
    public DynamicObject toDynamicObj() {
        DynamicObject obj =
                BusinessDataServiceHelper.newDynamicObject("eb_rulefunctionsentity");
        obj.set("id", DB.genGlobalLongId());
        obj.set("ruleid", bizRuleId);
        obj.set("functiontype", functionName);
        obj.set("functionkey", functionKey);
        obj.set("functionshowstr", functionShowStr);
        obj.set("functioninfostr", com.alibaba.fastjson.JSON.toJSONString(allVals));
        return obj;
    }
}
