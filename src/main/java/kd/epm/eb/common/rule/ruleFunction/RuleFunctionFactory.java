/*
 * Builds RuleFunction objects, either from JSON text saved earlier or from a key, parameter values
 * and a function name. fromJsonString reads the fields functionKey, functionName, allVals,
 * functionShowStr and bizRuleId. The three-argument getFunction accepts its parameters as a Map or
 * as JSON text. In each case the parameters are copied into a LinkedHashMap that the function
 * owns.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 规则函数的构造：由保存的 JSON 还原，或由键、参数信息与函数名新建
 */
public class RuleFunctionFactory {

    /** 由 JSON 还原；空文本为 null */
    public static RuleFunction fromJsonString(String json) {
        // Whitespace-only text counts as blank. RuleFunctionUtils.putInChildFun depends on this
        // null result to skip values that are not functions.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONObject obj = JSON.parseObject(json);
        RuleFunction function = new RuleFunction(obj.getString("functionKey"), obj.getString("functionName"));
        JSONObject vals = obj.getJSONObject("allVals");
        if (vals != null) {
            // The map is a copy, so later changes to allVals leave the parsed JSONObject
            // untouched.
            function.setAllVals(new LinkedHashMap<>(vals));
        }
        function.setFunctionShowStr(obj.getString("functionShowStr"));
        // If bizRuleId is absent, getLong returns null and the id stays null.
        function.setBizRuleId(obj.getLong("bizRuleId"));
        return function;
    }

    /** 新建某函数名的函数（键由调用方再设） */
    public static RuleFunction getFunction(String functionName) {
        return new RuleFunction(null, functionName);
    }

    /**
     * 新建函数。functionInfo 为参数值：JSON 文本（eb_rulefunction.functioninfostr）、Map 或 null。
     */
    @SuppressWarnings("unchecked")
    public static RuleFunction getFunction(String functionKey, Object functionInfo, String functionName) {
        RuleFunction function = new RuleFunction(functionKey, functionName);
        if (functionInfo instanceof Map) {
            // The caller's map is copied, so later edits on either side do not reach the other.
            function.setAllVals(new LinkedHashMap<>((Map<String, Object>) functionInfo));
        } else if (functionInfo instanceof String && !((String) functionInfo).trim().isEmpty()) {
            JSONObject vals = JSON.parseObject((String) functionInfo);
            // If the text parses to null, allVals is left as the constructor set it. The same
            // holds for inputs of any other type.
            if (vals != null) {
                function.setAllVals(new LinkedHashMap<>(vals));
            }
        }
        return function;
    }
}
