package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo {
    private String nameString;
    private String idString;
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

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public String getIdString() {
        return idString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return removeRuleRangMemberPojoList;
    }
}
