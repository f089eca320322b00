package kd.epm.eb.common.pojo;

public class RuleReleaseChangePojo {
    private String inputRuleNumberString;
    private Long inputRuleIdLong;
    private Long outputRuleIdLong;

    public Long getOutputRuleIdLong() {
        return outputRuleIdLong;
    }

    public void setOutputRuleIdLong(Long outputRuleIdLong) {
        this.outputRuleIdLong = outputRuleIdLong;
    }

    public void setInputRuleIdLong(Long inputRuleIdLong) {
        this.inputRuleIdLong = inputRuleIdLong;
    }

    public Long getInputRuleIdLong() {
        return inputRuleIdLong;
    }

    public void setInputRuleNumberString(String inputRuleNumberString) {
        this.inputRuleNumberString = inputRuleNumberString;
    }
}
