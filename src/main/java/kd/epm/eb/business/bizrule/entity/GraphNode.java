package kd.epm.eb.business.bizrule.entity;

public class GraphNode {
}
