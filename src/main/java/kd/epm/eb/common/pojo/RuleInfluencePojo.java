package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluencePojo {
    private RuleInfluenceTypeEnum ruleInfluenceTypeEnum;
    private List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList;

    public void setRuleInfluenceRowPojoList(List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList) {
        this.ruleInfluenceRowPojoList = ruleInfluenceRowPojoList;
    }

    public void setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum ruleInfluenceTypeEnum) {
        this.ruleInfluenceTypeEnum = ruleInfluenceTypeEnum;
    }
}
