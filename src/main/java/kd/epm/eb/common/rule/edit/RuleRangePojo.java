/*
 * One dimension range of a rule: its id, number and name, whether it is necessary, the members in
 * the range and a separate list of members to remove. Setters return this for chaining and keep
 * lists by reference.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class RuleRangePojo {
    private String nameString;
    private String idString;
    private List<RuleRangMemberPojo> ruleRangMemberPojoList;
    /**
     * Primitive, so a new range reads false until setNecessaryBoolean(true).
     */
    private boolean necessaryBoolean;
    private String numberString;
    /**
     * Separate from ruleRangMemberPojoList; nothing here removes its members from that list, so
     * applying the removal is left to the caller.
     */
    private List<RuleRangMemberPojo> removeRuleRangMemberPojoList;

    public List<RuleRangMemberPojo> getRuleRangMemberPojoList() {
        return ruleRangMemberPojoList;
    }

    public RuleRangePojo setRuleRangMemberPojoList(List<RuleRangMemberPojo> ruleRangMemberPojoList) {
        this.ruleRangMemberPojoList = ruleRangMemberPojoList;
        return this;
    }

    public RuleRangePojo setNecessaryBoolean(boolean necessaryBoolean) {
        this.necessaryBoolean = necessaryBoolean;
        return this;
    }

    public String getNumberString() {
        return numberString;
    }

    public RuleRangePojo setRemoveRuleRangMemberPojoList(List<RuleRangMemberPojo> removeRuleRangMemberPojoList) {
        this.removeRuleRangMemberPojoList = removeRuleRangMemberPojoList;
        return this;
    }

    public RuleRangePojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public String getIdString() {
        return idString;
    }

    public RuleRangePojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public RuleRangePojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public List<RuleRangMemberPojo> getRemoveRuleRangMemberPojoList() {
        return removeRuleRangMemberPojoList;
    }
}
