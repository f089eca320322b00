package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluenceModelPojo {
    private List<RuleInfluencePojo> ruleInfluencePojoList;

    public void setRuleInfluencePojoList(List<RuleInfluencePojo> ruleInfluencePojoList) {
        this.ruleInfluencePojoList = ruleInfluencePojoList;
    }
}
