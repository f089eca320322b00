/*
 * Contract for a function inside a rule formula: identity by key and name, parameter values,
 * display text and owning rule, plus conversion to a stored record, to placeholder parse text and
 * to member references. RuleFunction is an implementation.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 规则公式中的函数：键（公式中引用它的标识）、函数名、参数值、显示文本
 */
public interface IRuleFunction {

    /**
     * The key is what genNewFunParseStr writes inside the brackets in place of the parameters.
     */
    String getFunctionKey();

    void setFunctionKey(String functionKey);

    void setBizRuleId(Long bizRuleId);

    String getFunctionName();

    /** 参数值（参数键 -> 值） */
    Map<String, Object> getAllVals();

    void setAllVals(Map<String, Object> allVals);

    /** 设一个参数值 */
    void setValue(String key, String value);

    String getFunctionShowStr();

    void setFunctionShowStr(String functionShowStr);

    /** 所属业务规则 */
    Long getBizRuleId();

    /** 函数的记录（eb_rulefunctionsentity） */
    DynamicObject toDynamicObj();

    /** 公式中代替函数参与解析的文本：函数简称，参数为函数的键 */
    String genNewFunParseStr();

    /** 函数参数中引用的成员（按维度），作为规则的成员引用；dimViewMap 为维度 id -> 视图编码 -> 视图 id */
    List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizModelId, Long ruleId, Map<Long, Map<String, Long>> dimViewMap);
}
