package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphNodePojoTree {
}
