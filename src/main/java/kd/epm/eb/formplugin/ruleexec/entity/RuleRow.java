/*
 * Pairs one business rule with where it should run. execRange holds member conditions per
 * dimension, fillExecRange holds concrete member values per dimension, and an optional page-type
 * configuration can be attached. Only the rule is given to the constructor, and the other fields
 * stay null until their setters run. Because the class is Serializable, every object it holds must
 * also be serializable for a row to be serialized.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 业务规则行
 */
public class RuleRow implements Serializable {

    /**
     * Fixed version id that Java serialization uses to match a serialized row with the current
     * class.
     */
    private static final long serialVersionUID = 1L;
    //业务规则信息
    private RuleDto ruleDto;

    //维度,执行规则成员信息
    private Map<String, List<MemberCondition>> execRange;
    
    //维度和值信息
    private Map<String, Set<String>> fillExecRange;

    //旧页面按钮类型配置
    private ShrekPageTypeConfig shrekPageTypeConfig;

    public RuleRow(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public Map<String, List<MemberCondition>> getExecRange() {
        return execRange;
    }

    public void setExecRange(Map<String, List<MemberCondition>> execRange) {
        this.execRange = execRange;
    }

    public Map<String, Set<String>> getFillExecRange() {
        return fillExecRange;
    }

    public void setFillExecRange(Map<String, Set<String>> fillExecRange) {
        this.fillExecRange = fillExecRange;
    }

    /**
     * Replaces the rule given at construction, keeping the ranges and configuration already set.
     */
    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public ShrekPageTypeConfig getShrekPageTypeConfig() {
        return shrekPageTypeConfig;
    }

    public void setShrekPageTypeConfig(ShrekPageTypeConfig shrekPageTypeConfig) {
        this.shrekPageTypeConfig = shrekPageTypeConfig;
    }
}
