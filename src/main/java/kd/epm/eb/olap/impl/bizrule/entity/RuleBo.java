package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleBo {

    private Long id;

    public Long getId() {
        return id;
    }
}
