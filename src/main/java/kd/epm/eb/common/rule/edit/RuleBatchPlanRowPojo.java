/*
 * Serializable row of a batch plan holding only its left formula, which in turn holds the scope
 * list.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class RuleBatchPlanRowPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo;

    public RuleBatchPlanFormulaPojo getLeftRuleBatchPlanFormulaPojo() {
        return leftRuleBatchPlanFormulaPojo;
    }

    /**
     * Stores the formula by reference and returns this for chaining.
     */
    public RuleBatchPlanRowPojo setLeftRuleBatchPlanFormulaPojo(RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo) {
        this.leftRuleBatchPlanFormulaPojo = leftRuleBatchPlanFormulaPojo;
        return this;
    }
}
