package kd.epm.eb.common.rule.edit;

public class RuleBatchPlanRowPojo {
    private RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo;

    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return leftRuleBatchPlanFormulaPojo;
    }
}
