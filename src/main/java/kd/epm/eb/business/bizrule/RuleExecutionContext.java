package kd.epm.eb.business.bizrule;

import com.google.common.graph.MutableGraph;

import kd.epm.eb.business.bizrule.entity.GraphNode;

/**
 * What a run of business rules works with: the dependency graph of all the business model's rules.
 */
public class RuleExecutionContext {
    private MutableGraph<GraphNode> totalGraph;

    public MutableGraph<GraphNode> getTotalGraph() {
        return totalGraph;
    }

    public void setTotalGraph(MutableGraph<GraphNode> totalGraph) {
        this.totalGraph = totalGraph;
    }
}
