package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleBatchPlanFormulaPojo {
    private List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList;

    public List<RuleBatchPlanScopePojo> getRuleBatchPlanScopePojoList() {
        return ruleBatchPlanScopePojoList;
    }
}
