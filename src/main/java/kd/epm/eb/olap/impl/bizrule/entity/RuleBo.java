package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleBo {

    private boolean id;

    public boolean getId() {
        return id;
    }
}
