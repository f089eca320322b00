package kd.epm.eb.olap.impl.bizrule.entity;

/** A rule as a node of the rules' graph, when tracing which rules write a scope. */
public class RuleNodeBo extends RuleBo {

    public RuleNodeBo(RuleDto ruleDto) {
        super(ruleDto);
    }
}
