/*
 * Describes one member picked into a rule range: its id, number, display number and name, the view
 * it was taken from, the range enum applied and a scope text. A member can be flagged as a
 * property and linked to another member of this type, so instances can nest; it can also be
 * flagged as a variable. Setters return this for chaining and store arguments as given.
 */
package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {
    private String viewNameString;
    /**
     * The range enum is kept as two independent strings, number and name; setting one leaves the
     * other as it was.
     */
    private String rangEnumNameString;
    private String rangEnumNumberString;
    /**
     * Display form of the number, kept apart from numberString and not derived from it.
     */
    private String showNumberString;
    private String idString;
    private String nameString;
    private String numberString;
    private String viewIdString;
    /**
     * Boxed, so it reads null until set; unboxing it directly throws NullPointerException.
     */
    private Boolean hasAggBoolean;
    private String viewNumberString;
    private boolean propBoolean;
    /**
     * Points to another member of the same type, so members can chain; it is set separately from
     * propBoolean, so readers check both, and walking the chain ends only at a null link.
     */
    private RuleRangMemberPojo propRuleRangMemberPojo;
    /**
     * Primitive, so it reads false until setVariable(true).
     */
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

    public RuleRangMemberPojo setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
        return this;
    }

    public RuleRangMemberPojo setPropBoolean(boolean propBoolean) {
        this.propBoolean = propBoolean;
        return this;
    }

    public RuleRangMemberPojo setPropRuleRangMemberPojo(RuleRangMemberPojo propRuleRangMemberPojo) {
        this.propRuleRangMemberPojo = propRuleRangMemberPojo;
        return this;
    }

    public RuleRangMemberPojo setVariable(boolean variable) {
        this.variable = variable;
        return this;
    }

    public String getScopeString() {
        return scopeString;
    }

    public RuleRangMemberPojo setNameString(String nameString) {
        this.nameString = nameString;
        return this;
    }

    public RuleRangMemberPojo setIdString(String idString) {
        this.idString = idString;
        return this;
    }

    public RuleRangMemberPojo setNumberString(String numberString) {
        this.numberString = numberString;
        return this;
    }

    public RuleRangMemberPojo setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
        return this;
    }

    public RuleRangMemberPojo setScopeString(String scopeString) {
        this.scopeString = scopeString;
        return this;
    }

    public RuleRangMemberPojo setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
        return this;
    }

    public RuleRangMemberPojo setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
        return this;
    }

    public RuleRangMemberPojo setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
        return this;
    }

    public String getNameString() {
        return nameString;
    }

    public RuleRangMemberPojo setHasAggBoolean(Boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
        return this;
    }

    public RuleRangMemberPojo setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
        return this;
    }

    public RuleRangMemberPojo getPropRuleRangMemberPojo() {
        return propRuleRangMemberPojo;
    }

    public boolean getPropBoolean() {
        return propBoolean;
    }

    public boolean getVariable() {
        return variable;
    }

    public String getIdString() {
        return idString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }
}
