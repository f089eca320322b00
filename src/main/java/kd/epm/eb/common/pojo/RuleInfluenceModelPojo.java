/*
 * Wraps the list of RuleInfluencePojo groups as one object. The setter stores the list reference
 * and returns this.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluenceModelPojo {
    private List<RuleInfluencePojo> ruleInfluencePojoList;

    public RuleInfluenceModelPojo setRuleInfluencePojoList(List<RuleInfluencePojo> ruleInfluencePojoList) {
        this.ruleInfluencePojoList = ruleInfluencePojoList;
        return this;
    }

    public List<RuleInfluencePojo> getRuleInfluencePojoList() {
        return ruleInfluencePojoList;
    }
}
