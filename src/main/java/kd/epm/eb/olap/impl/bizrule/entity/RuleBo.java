package kd.epm.eb.olap.impl.bizrule.entity;

/** A rule as the execution works with it: the rule and its id. */
public class RuleBo {

    private final Long id;
    private final RuleDto ruleDto;

    public RuleBo(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
        this.id = ruleDto.getId();
    }

    public Long getId() {
        return id;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }
}
