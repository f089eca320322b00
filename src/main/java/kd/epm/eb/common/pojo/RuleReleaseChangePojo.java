package kd.epm.eb.common.pojo;

public class RuleReleaseChangePojo {
    private Long outputRuleIdLong;

    public Long getOutputRuleIdLong() {
        return outputRuleIdLong;
    }
}
