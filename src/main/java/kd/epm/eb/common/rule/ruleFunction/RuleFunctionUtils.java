/*
 * Helpers around rule functions: resolving the dimension view that a function parameter names,
 * building display text for member conditions, unpacking nested child functions and trimming
 * function lists and calculation scopes. View lookup tries the caller's maps first, then queries
 * eb_dimensionview, and falls back to the dimension's mapped view. putInChildFun recurses through
 * RuleFunctionFactory.fromJsonString, and several helpers modify the collections passed to them.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * 规则函数的辅助方法
 */
public class RuleFunctionUtils {

    /**
     * 函数参数 viewKey 所指维度视图的 id：参数中有视图编码时按 viewNumberMap（视图编码 -> id）取，没有时按体系、
     * 维度与视图编码查 eb_dimensionview；参数中没有视图编码时取 dimViewIdMap（维度编码 -> 视图 id）中的。都没有时为 null。
     */
    public static Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, ?> dimViewIdMap,
                                          String viewKey, Long modelId, Map<String, Long> viewNumberMap) {
        Object viewNumber = allVals == null ? null : allVals.get(viewKey);
        // An absent or empty view number means the parameter names no view, so the dimension's
        // mapped view is used.
        if (viewNumber == null || viewNumber.toString().isEmpty()) {
            return getMappedViewId(dimViewIdMap, dimNumber);
        }
        // Example: allVals {"view":"V1"}, viewKey "view" and viewNumberMap {"V1":10} return 10
        // without a query. A key mapped to null also returns null here.
        if (viewNumberMap != null && viewNumberMap.containsKey(viewNumber.toString())) {
            return viewNumberMap.get(viewNumber.toString());
        }
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("dimension.number", "=", dimNumber))
                .and(new QFilter("number", "=", viewNumber.toString()));
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", filter.toArray());
        // An unknown view number falls back to the mapped view rather than giving null.
        return view == null ? getMappedViewId(dimViewIdMap, dimNumber) : Long.valueOf(view.getLong("id"));
    }

    /** 同上，视图编码按维度 id（而非维度编码）在 eb_dimensionview 中查。 */
    public static Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, ?> dimViewIdMap,
                                          String viewKey, Long modelId, Long dimensionId) {
        Object viewNumber = allVals == null ? null : allVals.get(viewKey);
        if (viewNumber == null || viewNumber.toString().isEmpty()) {
            return getMappedViewId(dimViewIdMap, dimNumber);
        }
        // Unlike the other overload, there is no viewNumberMap here, so every non-empty view
        // number costs a query.
        QFilter filter = new QFilter("model", "=", modelId)
                .and(new QFilter("dimension", "=", dimensionId))
                .and(new QFilter("number", "=", viewNumber.toString()));
        DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", filter.toArray());
        return view == null ? getMappedViewId(dimViewIdMap, dimNumber) : Long.valueOf(view.getLong("id"));
    }

    private static Long getMappedViewId(Map<String, ?> dimViewIdMap, String dimNumber) {
        Object viewId = dimViewIdMap == null ? null : dimViewIdMap.get(dimNumber);
        // Only Long values count. A value of any other type in the map gives null, as a missing
        // one does.
        return viewId instanceof Long ? (Long) viewId : null;
    }

    /**
     * 成员条件的显示文本：名称，范围不是“仅本成员”时接范围名，排除的条件前加“-”；多个条件以“;”相连。
     */
    public static String getFunctionShowString(List<MemberCondition> memberConditionList) {
        StringBuilder sb = new StringBuilder();
        if (memberConditionList == null) {
            return sb.toString();
        }
        for (MemberCondition condition : memberConditionList) {
            if (condition == null) {
                continue;
            }
            // The separator goes only between written entries, so skipped null conditions leave no
            // empty slots.
            if (sb.length() > 0) {
                sb.append(';');
            }
            if (condition.getRemoveBoolean()) {
                sb.append('-');
            }
            // The number stands in when the condition has no name.
            sb.append(condition.getName() == null ? condition.getNumber() : condition.getName());
            RangeEnum range = null;
            try {
                // Example: an excluded "Rev" with no range, then "Cost" whose range maps to an
                // enum other than VALUE_10, gives "-Rev;Cost" followed by that range's name. A
                // null enum appends nothing.
                range = condition.getRange() == null || condition.getRange().isEmpty() ? null
                        : RangeEnum.getRangeByVal(Integer.parseInt(condition.getRange().trim()));
            } catch (NumberFormatException ignored) {
                // 非数字的范围按“仅本成员”显示
            }
            if (range != null && range != RangeEnum.VALUE_10) {
                sb.append(range.getName());
            }
        }
        return sb.toString();
    }

    /** 函数列表中去掉优先函数（Prior） */
    public static void removePriorFunc2RuleFunctionEnum(List<RuleFunctionEnum> functionEnumList) {
        if (functionEnumList != null) {
            // The list must be modifiable whenever it contains Prior.
            functionEnumList.removeIf(function -> function == RuleFunctionEnum.Prior);
        }
    }

    /** 关系函数（页面缓存中以 JSON 保存的函数）所选的维度编码；没有时为 null */
    public static String getRelationDimNumber(String relationFunJson) {
        if (relationFunJson == null || relationFunJson.trim().isEmpty()) {
            return null;
        }
        JSONObject fun = JSON.parseObject(relationFunJson);
        JSONObject allVals = fun == null ? null : fun.getJSONObject("allVals");
        // The dimensionlist parameter of the relation function holds the chosen dimension number.
        return allVals == null ? null : allVals.getString("dimensionlist");
    }

    /** 把函数参数中嵌套的子函数（以 JSON 保存的函数）逐层放入 functionMap（键 -> 函数） */
    @SuppressWarnings("unchecked")
    public static <T extends IRuleFunction> void putInChildFun(Map<String, T> functionMap, IRuleFunction function) {
        if (function == null || function.getAllVals() == null) {
            return;
        }
        for (Object value : function.getAllVals().values()) {
            // A value counts as a child function only if it is text starting with "{" that
            // mentions "functionKey". Other values, including other JSON, are left alone.
            if (value instanceof String && ((String) value).trim().startsWith("{")
                    && ((String) value).contains("\"functionKey\"")) {
                RuleFunction child = RuleFunctionFactory.fromJsonString((String) value);
                if (child != null && child.getFunctionKey() != null) {
                    // Children are added depth-first. A later child with the same key replaces an
                    // earlier one. A child without a key is skipped together with its own
                    // children.
                    functionMap.put(child.getFunctionKey(), (T) child);
                    putInChildFun(functionMap, child);
                }
            }
        }
    }

    /** 记下引用的成员所在的视图（成员 id -> 视图 id） */
    public static void putMemberQuoteViewMap(Long memberId, Long viewId, MemberQuoteDao memberQuoteDao) {
        if (memberId != null && viewId != null && memberQuoteDao != null) {
            // A null argument skips the put silently. A repeated member id takes the newest view.
            memberQuoteDao.getMemberViewMap().put(memberId, viewId);
        }
    }

    /** 预算控制与数据集成写入、规则不计算的变动类型成员：占用、执行、实际变动、数据集成 */
    private static final Set<String> NOT_CALC_CHANGE_TYPES = new HashSet<>(Arrays.asList("Occupation", "Execute", "ActualChanges", "DataIntegration"));

    /** 从计算范围（维度编码 -> 成员编码）中去掉规则不计算的成员（NOT_CALC_CHANGE_TYPES） */
    public static void removeNotCalcMembers(Map<String, Set<String>> scope) {
        // Only the ChangeType dimension's set is touched, and it is changed in place, so it must
        // be modifiable. Other dimensions keep every member.
        Set<String> changeTypes = scope == null ? null : scope.get(SysDimensionEnum.ChangeType.getNumber());
        if (changeTypes != null) {
            changeTypes.removeAll(NOT_CALC_CHANGE_TYPES);
        }
    }
}
