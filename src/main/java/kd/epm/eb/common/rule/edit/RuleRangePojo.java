package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo {
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;
    private boolean necessaryBoolean;
    private String numberString;
    private List<RuleRangMemberPojo> removeRuleRangMemberPojoList;

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public void setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
    }

    public void setNecessaryBoolean(boolean necessaryBoolean) {
        this.necessaryBoolean = necessaryBoolean;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setRemoveRuleRangMemberPojoList(List<RuleRangMemberPojo> removeRuleRangMemberPojoList) {
        this.removeRuleRangMemberPojoList = removeRuleRangMemberPojoList;
    }
}
