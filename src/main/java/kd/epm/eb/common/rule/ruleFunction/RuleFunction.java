/*
 * Implements IRuleFunction as a serializable bean whose parameters live in an insertion-ordered
 * map. toDynamicObj writes the function as an eb_rulefunctionsentity record with a fresh global
 * id, and genNewFunParseStr builds the short text that stands for the function in a parsed
 * formula. genFunctionRefQuote scans the parameters for JSON objects, turns the dimension members
 * they reference into MemberQuoteDao records and recurses into nested functions through
 * RuleFunctionFactory.fromJsonString. The model cache from ModelCacheContext resolves dimension
 * numbers to dimensions.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * 规则函数。以 JSON（functionKey、functionName、allVals、functionShowStr、bizRuleId）保存与传递，
 * 见 RuleFunctionFactory.fromJsonString。
 */
public class RuleFunction implements IRuleFunction, Serializable {
    private static final long serialVersionUID = 1L;

    private String functionKey;
    private String functionName;
    /**
     * LinkedHashMap keeps parameters in insertion order, so the functioninfostr JSON lists them in
     * the order they were set.
     */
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

    /**
     * Not part of IRuleFunction, so a caller holding only the interface cannot rename the
     * function.
     */
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    @Override
    public Map<String, Object> getAllVals() {
        return allVals;
    }

    @Override
    public void setAllVals(Map<String, Object> allVals) {
        // Null becomes a new empty map, so setValue and genFunctionRefQuote never meet a null map;
        // a non-null map is kept by reference.
        this.allVals = allVals == null ? new LinkedHashMap<>() : allVals;
    }

    @Override
    public void setValue(String key, String value) {
        // Stores only strings, though the map holds Object; an existing key is overwritten.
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
        // A new id is generated on every call, so two calls give two records with different ids
        // for the same function.
        obj.set("id", DB.genGlobalLongId());
        obj.set("ruleid", bizRuleId);
        obj.set("functiontype", functionName);
        obj.set("functionkey", functionKey);
        obj.set("functionshowstr", functionShowStr);
        obj.set("functioninfostr", com.alibaba.fastjson.JSON.toJSONString(allVals));
        return obj;
    }

    /** 函数简称（无对应枚举时为函数名），参数为函数的键，如 YV([key]) */
    @Override
    public String genNewFunParseStr() {
        // A null lookup result falls back to the raw function name, e.g. name Foo with key k1
        // gives Foo([k1]) when no enum matches.
        RuleFunctionEnum functionEnum = RuleFunctionEnum.getFunctionEnumByNameNoError(functionName);
        return (functionEnum == null ? functionName : functionEnum.getShortName()) + "([" + functionKey + "])";
    }

    /**
     * 参数中以 JSON 保存的成员（refDimMembers 中的维度成员，主成员 mainDimMemberId 除外）逐个作为成员引用；
     * 嵌套的子函数（以 JSON 保存的函数）的引用一并给出。
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizModelId, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        List<MemberQuoteDao> quotes = new ArrayList<>();
        // The cache is fetched once per call, before the loop, and is used only to resolve
        // dimension numbers.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Object value : allVals.values()) {
            // Skips non-string values and strings that do not start with "{" after trimming, so
            // plain text and JSON arrays are never parsed; leading spaces are allowed.
            if (!(value instanceof String) || !((String) value).trim().startsWith("{")) {
                continue;
            }
            // Malformed text that still starts with "{" makes parseObject throw, which ends the
            // whole call.
            JSONObject json = JSON.parseObject((String) value);
            // A functionKey marks a nested function; any refDimMembers in that same object are not
            // read, because continue skips them.
            if (json.containsKey("functionKey")) {
                RuleFunction child = RuleFunctionFactory.fromJsonString((String) value);
                // The caller's modelId, bizModelId and ruleId are passed down, so nested quotes
                // point to the same rule, not the child's own bizRuleId; recursion goes as deep as
                // the nesting.
                quotes.addAll(child.genFunctionRefQuote(modelId, bizModelId, ruleId, dimViewMap));
                continue;
            }
            JSONArray members = json.getJSONArray("refDimMembers");
            // A missing array yields null, so the loop body never runs.
            for (int i = 0; members != null && i < members.size(); i++) {
                JSONObject member = members.getJSONObject(i);
                Dimension dimension = member.getString("dimNumber") == null ? null : modelCache.getDimension(member.getString("dimNumber"));
                // Entries with no dimension number, an unknown dimension or no id are skipped
                // silently.
                if (dimension == null || member.getLong("id") == null) {
                    continue;
                }
                // Each quote is recorded as a BizRule reference to the ruleId argument, not to the
                // bizRuleId field.
                MemberQuoteDao quote = new MemberQuoteDao(modelId, bizModelId, dimension.getId(), member.getLong("id"),
                        MemberQuoteResourceEnum.BizRule, ruleId);
                Map<String, Long> views = dimViewMap == null ? null : dimViewMap.get(dimension.getId());
                // An explicit viewId wins; otherwise viewNumber is looked up under this dimension
                // in dimViewMap, e.g. viewNumber V1 with {dimId: {V1: 7}} gives 7; otherwise
                // viewId is null.
                Long viewId = member.getLong("viewId") != null ? member.getLong("viewId")
                        : views == null || member.getString("viewNumber") == null ? null : views.get(member.getString("viewNumber"));
                RuleFunctionUtils.putMemberQuoteViewMap(member.getLong("id"), viewId, quote);
                quotes.add(quote);
            }
        }
        // Empty when no parameter references members; a member referenced in two parameters yields
        // two quotes, since nothing merges duplicates.
        return quotes;
    }
}
