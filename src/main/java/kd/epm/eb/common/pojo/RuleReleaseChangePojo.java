/*
 * Pairs an input rule, given by number and id, with an output rule id. Setters return this for
 * chaining.
 */
package kd.epm.eb.common.pojo;

public class RuleReleaseChangePojo {
    private String inputRuleNumberString;
    private Long inputRuleIdLong;
    /**
     * Null until setOutputRuleIdLong is called, so a caller of getOutputRuleIdLong must handle
     * null.
     */
    private Long outputRuleIdLong;

    public Long getOutputRuleIdLong() {
        return outputRuleIdLong;
    }

    public RuleReleaseChangePojo setOutputRuleIdLong(Long outputRuleIdLong) {
        this.outputRuleIdLong = outputRuleIdLong;
        return this;
    }

    public RuleReleaseChangePojo setInputRuleIdLong(Long inputRuleIdLong) {
        this.inputRuleIdLong = inputRuleIdLong;
        return this;
    }

    public Long getInputRuleIdLong() {
        return inputRuleIdLong;
    }

    public RuleReleaseChangePojo setInputRuleNumberString(String inputRuleNumberString) {
        this.inputRuleNumberString = inputRuleNumberString;
        return this;
    }
}
