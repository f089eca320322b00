package kd.epm.eb.common.pojo;

import java.util.List;

public class ExecuteRuleCasePojo {
    private Long modelIdLong;
    private Long businessModelIdLong;
    private Long selectedExecuteRuleCaseIdLong;
    private List<RuleReleaseChangePojo> ruleReleaseChangePojoList;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public Long getSelectedExecuteRuleCaseIdLong() {
        return selectedExecuteRuleCaseIdLong;
    }

    public void setSelectedExecuteRuleCaseIdLong(Long selectedExecuteRuleCaseIdLong) {
        this.selectedExecuteRuleCaseIdLong = selectedExecuteRuleCaseIdLong;
    }

    public void setRuleReleaseChangePojoList(List<RuleReleaseChangePojo> ruleReleaseChangePojoList) {
        this.ruleReleaseChangePojoList = ruleReleaseChangePojoList;
    }
}
