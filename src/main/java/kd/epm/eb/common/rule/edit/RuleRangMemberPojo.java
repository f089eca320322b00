package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {
    private String nameString;
    private String numberString;
    private String viewIdString;
    private Boolean hasAggBoolean;
    private String viewNumberString;
    private boolean propBoolean;
    private RuleRangMemberPojo propRuleRangMemberPojo;
    private boolean variable;
    private String scopeString;

    public String getNumberString() {
        return numberString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public Boolean getHasAggBoolean() {
        return hasAggBoolean;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public void setPropBoolean(boolean propBoolean) {
        this.propBoolean = propBoolean;
    }

    public void setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }

    public String getScopeString() {
        return scopeString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }
}
