package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 规则公式中的函数：键（公式中引用它的标识）、函数名、参数值、显示文本
 */
public interface IRuleFunction {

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
}
