package kd.epm.eb.business.bizrule.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A rule in the dependency graph of a business model's rules: a rule must run before its
 * successors (the rules that read what it writes). Nodes are equal when their rule ids are.
 */
public class GraphNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long nodeId;
    private final String nodeNumber;
    private final String nodeName;
    private final Set<Long> successorIds = new LinkedHashSet<>();

    public GraphNode(Long nodeId, String nodeNumber) {
        this(nodeId, nodeNumber, null);
    }

    public GraphNode(Long nodeId, String nodeNumber, String nodeName) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
        this.nodeName = nodeName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    /** Ids of the rules that depend on this one. */
    public Set<Long> getSuccessorIds() {
        return successorIds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphNode && Objects.equals(nodeId, ((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        return nodeNumber == null || nodeNumber.isEmpty() ? String.valueOf(nodeId) : nodeNumber;
    }
}
