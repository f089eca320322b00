/*
 * Reads one boolean flag from a model's JSON relation parameter, and answers false whenever the
 * model, the stored value or the flag is missing.
 */
package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSONObject;

/**
 * 规则参数的读取。规则方案与规则的先后关系（range_pre_rule、range_follow_rule、rule_pre_rule、
 * rule_follow_rule）是体系参数 BG024 的子项，未设置时为 false。
 */
public class RuleParamQueryServiceHelper {
    private static final String RELATION_PARAM = "BG024";

    public static boolean getRuleCaseRelationRuleParam(Long modelId, String key) {
        if (modelId == null) {
            return false;
        }
        String value = ParamQueryServiceHelper.getRawValue(modelId, RELATION_PARAM);
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        // A stored value that is not valid JSON makes fastjson throw here instead of yielding
        // false.
        Boolean flag = JSONObject.parseObject(value).getBoolean(key);
        return flag != null && flag;
    }
}
