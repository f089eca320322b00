/*
 * Carries what is wrong in one rule from the checks to whoever shows them. It is a plain holder
 * without logic. Every field stays null until set, and the setters store the given list and map
 * themselves, so later changes by the caller show through.
 */
package kd.epm.eb.formplugin.rulemanage.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.service.LeafFeature;

/** What is wrong in a rule: the rule, the leaf feature of its cells, the conditions and members of its formula that do not hold. */
public class RuleErrorDataPojo {
    private Long ruleIdLong;
    private String ruleNumberString;
    private LeafFeature leafFeature;
    private List<FormulaCondition> formulaConditionList;
    /**
     * The grouping of the members under string keys is up to whoever fills the map.
     */
    private Map<String, List<FormulaMemberDto>> formulaMemberListMap;

    public Long getRuleIdLong() {
        return ruleIdLong;
    }

    public void setRuleIdLong(Long ruleIdLong) {
        this.ruleIdLong = ruleIdLong;
    }

    public void setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
    }

    public List<FormulaCondition> getFormulaConditionList() {
        return formulaConditionList;
    }

    public void setFormulaConditionList(List<FormulaCondition> formulaConditionList) {
        this.formulaConditionList = formulaConditionList;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public Map<String, List<FormulaMemberDto>> getFormulaMemberListMap() {
        return formulaMemberListMap;
    }

    public void setFormulaMemberListMap(Map<String, List<FormulaMemberDto>> formulaMemberListMap) {
        this.formulaMemberListMap = formulaMemberListMap;
    }
}
