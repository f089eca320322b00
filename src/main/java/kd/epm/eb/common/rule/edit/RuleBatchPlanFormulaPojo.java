/*
 * Serializable holder for one formula side of a batch-plan row: a list of scope entries, each a
 * dimension with its chosen members.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleBatchPlanFormulaPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList;

    public List<RuleBatchPlanScopePojo> getRuleBatchPlanScopePojoList() {
        return ruleBatchPlanScopePojoList;
    }

    /**
     * Keeps the list by reference and returns this for chaining.
     */
    public RuleBatchPlanFormulaPojo setRuleBatchPlanScopePojoList(List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList) {
        this.ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList;
        return this;
    }
}
