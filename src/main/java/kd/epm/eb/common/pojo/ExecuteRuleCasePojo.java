/*
 * Carries the ids of a model, a business model and a selected rule case, together with a list of
 * RuleReleaseChangePojo entries. Each entry pairs an input rule with an output rule id. Setters
 * return this so an instance can be built in one chain.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class ExecuteRuleCasePojo {
    /**
     * All ids are Long wrappers, so an id that was never set reads null rather than 0.
     */
    private Long modelIdLong;
    private Long businessModelIdLong;
    private Long selectedExecuteRuleCaseIdLong;
    /**
     * Stored by reference; the list given to the setter is the one held here.
     */
    private List<RuleReleaseChangePojo> ruleReleaseChangePojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public ExecuteRuleCasePojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public ExecuteRuleCasePojo setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
        return this;
    }

    public Long getSelectedExecuteRuleCaseIdLong() {
        return selectedExecuteRuleCaseIdLong;
    }

    public ExecuteRuleCasePojo setSelectedExecuteRuleCaseIdLong(Long selectedExecuteRuleCaseIdLong) {
        this.selectedExecuteRuleCaseIdLong = selectedExecuteRuleCaseIdLong;
        return this;
    }

    public ExecuteRuleCasePojo setRuleReleaseChangePojoList(List<RuleReleaseChangePojo> ruleReleaseChangePojoList) {
        this.ruleReleaseChangePojoList = ruleReleaseChangePojoList;
        return this;
    }
}
