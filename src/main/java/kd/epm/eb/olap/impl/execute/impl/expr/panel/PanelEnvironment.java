package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class PanelEnvironment {

    private RuleDto ruleDto;

    public void setRuleDto(RuleDto arg0) {
        this.ruleDto = arg0;
    }
}
