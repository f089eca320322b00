package kd.epm.eb.business.erp.dto;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.edit.RuleManageRowPojo;

/**
 * One parsed rule handed to a consumer while the rules of a distribution are parsed: the rule and the members its scope and formulas use.
 */
public class ErpRuleConsumerPojo {

    private RuleManageRowPojo ruleManageRowPojo;
    private Map<String, Map<Long, Set<Long>>> scopeMemberMap;
    private Map<String, Map<Long, Set<Long>>> formulaMemberMap;

    public RuleManageRowPojo getRuleManageRowPojo() {
        return ruleManageRowPojo;
    }

    public void setRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        this.ruleManageRowPojo = ruleManageRowPojo;
    }

    public Map<String, Map<Long, Set<Long>>> getScopeMemberMap() {
        return scopeMemberMap;
    }

    public void setScopeMemberMap(Map<String, Map<Long, Set<Long>>> scopeMemberMap) {
        this.scopeMemberMap = scopeMemberMap;
    }

    public Map<String, Map<Long, Set<Long>>> getFormulaMemberMap() {
        return formulaMemberMap;
    }

    public void setFormulaMemberMap(Map<String, Map<Long, Set<Long>>> formulaMemberMap) {
        this.formulaMemberMap = formulaMemberMap;
    }
}
