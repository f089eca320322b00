package kd.epm.eb.olap.impl.execute.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.f7.FormulaCondition;

/** JSON of the member conditions of rules (their use scope, their members). */
public class RuleManageJsonUtil {

    /** The conditions of a JSON list; an empty list for blank text. */
    public static List<FormulaCondition> getConditions2(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return JSON.parseArray(json, FormulaCondition.class);
    }

    public static String writeValueAsString(List<FormulaCondition> conditions) {
        return JSON.toJSONString(conditions == null ? new ArrayList<>() : conditions);
    }
}
