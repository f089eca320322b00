package kd.epm.eb.common.rule.relation.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree drawn from a relation graph: its id, its order among all nodes, its depth
 * (the longest path to it from a start node, the root 0) and the nodes that follow it.
 */
public class RelationGraphNodePojoTree {
    private String currentString;
    private Integer orderInteger;
    private Integer deepInteger;
    private final List<RelationGraphNodePojoTree> childrenList = new ArrayList<>();

    public RelationGraphNodePojoTree() {
    }

    public RelationGraphNodePojoTree(String currentString, Integer orderInteger, Integer deepInteger) {
        this.currentString = currentString;
        this.orderInteger = orderInteger;
        this.deepInteger = deepInteger;
    }

    public Integer getDeepInteger() {
        return deepInteger;
    }

    public Integer getOrderInteger() {
        return orderInteger;
    }

    public String getCurrentString() {
        return currentString;
    }

    public List<RelationGraphNodePojoTree> getChildrenList() {
        return childrenList;
    }
}
