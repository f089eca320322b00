package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {
    private String viewNameString;
    private String rangEnumNameString;
    private String rangEnumNumberString;
    private String showNumberString;
    private String idString;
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

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public void setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
    }

    public String getNameString() {
        return nameString;
    }

    public void setHasAggBoolean(Boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }
}
