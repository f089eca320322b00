/*
 * One row of a rule release. It holds the rule's id, number, name and shown formula, beside the id
 * and shown formula of an origin rule. It also carries a BigInteger factor. Setters return this
 * for chaining.
 */
package kd.epm.eb.common.pojo;

import java.math.BigInteger;

public class RuleReleaseRowPojo {
    /**
     * BigInteger has no fixed range, so the factor cannot overflow the way a long could. It stays
     * null until assigned.
     */
    private BigInteger magnificationTimesBigInteger;
    private Long idLong;
    /**
     * The origin id is a field of its own, separate from idLong; setting one leaves the other
     * untouched.
     */
    private Long originRuleIdLong;
    private String ruleNumberString;
    private String ruleNameString;
    private String ruleFormulashowString;
    /**
     * Kept apart from ruleFormulashowString, so the current and origin formulas can be held and
     * read independently.
     */
    private String originRuleFormulashowString;

    public BigInteger getMagnificationTimesBigInteger() {
        return magnificationTimesBigInteger;
    }

    public Long getIdLong() {
        return idLong;
    }

    public Long getOriginRuleIdLong() {
        return originRuleIdLong;
    }

    public String getRuleNumberString() {
        return ruleNumberString;
    }

    public String getRuleNameString() {
        return ruleNameString;
    }

    public String getRuleFormulashowString() {
        return ruleFormulashowString;
    }

    public String getOriginRuleFormulashowString() {
        return originRuleFormulashowString;
    }

    public RuleReleaseRowPojo setIdLong(Long idLong) {
        this.idLong = idLong;
        return this;
    }

    public RuleReleaseRowPojo setOriginRuleIdLong(Long originRuleIdLong) {
        this.originRuleIdLong = originRuleIdLong;
        return this;
    }

    public RuleReleaseRowPojo setRuleNumberString(String ruleNumberString) {
        this.ruleNumberString = ruleNumberString;
        return this;
    }

    public RuleReleaseRowPojo setRuleNameString(String ruleNameString) {
        this.ruleNameString = ruleNameString;
        return this;
    }

    public RuleReleaseRowPojo setRuleFormulashowString(String ruleFormulashowString) {
        this.ruleFormulashowString = ruleFormulashowString;
        return this;
    }

    public RuleReleaseRowPojo setOriginRuleFormulashowString(String originRuleFormulashowString) {
        this.originRuleFormulashowString = originRuleFormulashowString;
        return this;
    }
}
