package kd.epm.eb.formplugin.rulemanage.pojo;

import java.util.List;

import kd.epm.eb.common.f7.FormulaCondition;

/** What is wrong in a rule: the rule, and the conditions of its formula that do not hold. */
public class RuleErrorDataPojo {
    private Long ruleIdLong;
    private String ruleNumberString;
    private List<FormulaCondition> formulaConditionList;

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
}
