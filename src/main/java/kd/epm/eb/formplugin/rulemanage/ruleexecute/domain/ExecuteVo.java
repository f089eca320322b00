/*
 * Pairs the id of a rule chosen for execution with its loaded rule data. The ruleId is 0 until
 * set.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/** A rule chosen for execution. */
public class ExecuteVo {
    private long ruleId;
    private RuleDto ruleDto;

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }
}
