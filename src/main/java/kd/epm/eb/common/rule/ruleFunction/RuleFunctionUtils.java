package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 规则函数的辅助方法
 */
public class RuleFunctionUtils {

    /**
     * 函数参数 viewKey 所指维度视图的 id：先看 dimViewIdMap（维度编码 -> 视图 id），再看 viewNumberMap
     * （视图编码 -> id），都没有时按体系、维度与视图编码查 eb_dimensionview。没有视图时为 null。
     */
    public static Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<Object, Object> dimViewIdMap,
                                          String viewKey, Long modelId, Map<String, Long> viewNumberMap) {
        if (dimViewIdMap != null && dimViewIdMap.get(dimNumber) instanceof Long) {
            return (Long) dimViewIdMap.get(dimNumber);
        }
        Object viewNumber = allVals == null ? null : allVals.get(viewKey);
        if (viewNumber == null || viewNumber.toString().isEmpty()) {
            return null;
        }
        if (viewNumberMap != null && viewNumberMap.containsKey(viewNumber.toString())) {
            return viewNumberMap.get(viewNumber.toString());
        }
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("dimension.number", "=", dimNumber))
                .and(new QFilter("number", "=", viewNumber.toString()));
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", filter.toArray());
        return view == null ? null : view.getLong("id");
    }

    /** 把函数参数中嵌套的子函数（以 JSON 保存的函数）逐层放入 functionMap（键 -> 函数） */
    public static void putInChildFun(Map<String, RuleFunction> functionMap, RuleFunction function) {
        if (function == null || function.getAllVals() == null) {
            return;
        }
        for (Object value : function.getAllVals().values()) {
            if (value instanceof String && ((String) value).trim().startsWith("{")
                    && ((String) value).contains("\"functionKey\"")) {
                RuleFunction child = RuleFunctionFactory.fromJsonString((String) value);
                if (child != null && child.getFunctionKey() != null) {
                    functionMap.put(child.getFunctionKey(), child);
                    putInChildFun(functionMap, child);
                }
            }
        }
    }
}
