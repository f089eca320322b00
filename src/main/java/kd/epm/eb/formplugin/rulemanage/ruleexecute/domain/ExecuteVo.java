package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

/** A rule chosen for execution. */
public class ExecuteVo {
    private long ruleId;

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }
}
