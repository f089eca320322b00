package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleNodeBo {


}
