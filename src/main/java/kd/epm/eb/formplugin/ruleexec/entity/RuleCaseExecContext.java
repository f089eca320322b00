package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;

/** A rule case submitted to run, with the id of its execution log. */
public class RuleCaseExecContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RuleCase ruleCase;
    private final Long logId;

    public RuleCaseExecContext(RuleCase ruleCase, Long logId) {
        this.ruleCase = ruleCase;
        this.logId = logId;
    }

    public RuleCase getRuleCase() {
        return ruleCase;
    }

    public Long getLogId() {
        return logId;
    }
}
