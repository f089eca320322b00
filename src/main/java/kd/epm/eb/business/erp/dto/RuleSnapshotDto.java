/*
 * Groups the parts of one business rule so they travel together in a distribution snapshot: the
 * rule record, its formula notes, its functions and its scope conditions. The class has no logic.
 */
package kd.epm.eb.business.erp.dto;

import java.util.List;

import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;

/**
 * The snapshot of a distributed business rule: the rule, its formula notes, its functions and its scope conditions.
 */
public class RuleSnapshotDto {

    private EbBizruleset ebBizruleset;
    /**
     * Each list stays null, not empty, until its setter runs; code reading the snapshot has to
     * allow for that.
     */
    private List<EbBizruleformulaacc> ebBizruleformulaaccList;
    private List<EbRulefunction> ebRulefunctionList;
    /**
     * The scope conditions of the rule, kept apart from its functions.
     */
    private List<FormulaCondition> formulaConditionList;

    public EbBizruleset getEbBizruleset() {
        return ebBizruleset;
    }

    public void setEbBizruleset(EbBizruleset ebBizruleset) {
        this.ebBizruleset = ebBizruleset;
    }

    public List<EbBizruleformulaacc> getEbBizruleformulaaccList() {
        return ebBizruleformulaaccList;
    }

    public void setEbBizruleformulaaccList(List<EbBizruleformulaacc> ebBizruleformulaaccList) {
        this.ebBizruleformulaaccList = ebBizruleformulaaccList;
    }

    public List<EbRulefunction> getEbRulefunctionList() {
        return ebRulefunctionList;
    }

    public void setEbRulefunctionList(List<EbRulefunction> ebRulefunctionList) {
        this.ebRulefunctionList = ebRulefunctionList;
    }

    public List<FormulaCondition> getFormulaConditionList() {
        return formulaConditionList;
    }

    public void setFormulaConditionList(List<FormulaCondition> formulaConditionList) {
        this.formulaConditionList = formulaConditionList;
    }
}
