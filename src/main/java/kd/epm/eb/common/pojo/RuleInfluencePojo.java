/*
 * One group of rule-influence rows: a RuleInfluenceTypeEnum constant (template, account or entity)
 * and the rows of that group. Setters return this.
 */
package kd.epm.eb.common.pojo;

import java.util.List;

public class RuleInfluencePojo {
    /**
     * Null until setRuleInfluenceTypeEnum is called; a switch on a null enum value throws
     * NullPointerException.
     */
    private RuleInfluenceTypeEnum ruleInfluenceTypeEnum;
    private List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList;

    public RuleInfluencePojo setRuleInfluenceRowPojoList(List<RuleInfluenceRowPojo> ruleInfluenceRowPojoList) {
        this.ruleInfluenceRowPojoList = ruleInfluenceRowPojoList;
        return this;
    }

    public RuleInfluencePojo setRuleInfluenceTypeEnum(RuleInfluenceTypeEnum ruleInfluenceTypeEnum) {
        this.ruleInfluenceTypeEnum = ruleInfluenceTypeEnum;
        return this;
    }

    public RuleInfluenceTypeEnum getRuleInfluenceTypeEnum() {
        return ruleInfluenceTypeEnum;
    }

    public List<RuleInfluenceRowPojo> getRuleInfluenceRowPojoList() {
        return ruleInfluenceRowPojoList;
    }
}
