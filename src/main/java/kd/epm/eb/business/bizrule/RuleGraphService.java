package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;

/**
 * The order in which a business model's rules run: a directed acyclic graph whose edges go from
 * a rule to the rules that depend on it. The edges are kept per rule in eb_rulegraphnode
 * (bizmodel, rule, number, name, successors as comma separated rule ids).
 */
public class RuleGraphService {
    static final String ENTITY = "eb_rulegraphnode";

    private static final RuleGraphService INSTANCE = new RuleGraphService();

    public static RuleGraphService getInstance() {
        return INSTANCE;
    }

    /** The stored graph of the business model's rules. */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(Long bizModelId) {
        List<GraphNode> nodes = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "rule,number,name,successors",
                new QFilter("bizmodel", "=", bizModelId).toArray())) {
            GraphNode node = new GraphNode(row.getLong("rule"), row.getString("number"), row.getString("name"));
            String successors = row.getString("successors");
            if (successors != null) {
                for (String id : successors.split(",")) {
                    if (!id.trim().isEmpty()) {
                        node.getSuccessorIds().add(Long.valueOf(id.trim()));
                    }
                }
            }
            nodes.add(node);
        }
        return buildDagGraph(nodes);
    }

    /** The nodes no other node leads to: the rules that can run now. */
    public Set<GraphNode> getZeroNodes(MutableGraph<GraphNode> graph) {
        Set<GraphNode> zero = new LinkedHashSet<>();
        for (GraphNode node : graph.nodes()) {
            if (graph.inDegree(node) == 0) {
                zero.add(node);
            }
        }
        return zero;
    }

    /** Builds the graph of the nodes and their successors; a cycle is refused. */
    public MutableGraph<GraphNode> buildDagGraph(List<GraphNode> nodes) {
        MutableGraph<GraphNode> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        Map<Long, GraphNode> byId = new HashMap<>(nodes.size() * 2);
        for (GraphNode node : nodes) {
            graph.addNode(node);
            byId.put(node.getNodeId(), node);
        }
        for (GraphNode node : nodes) {
            for (Long successorId : node.getSuccessorIds()) {
                GraphNode successor = byId.get(successorId);
                if (successor != null && !successor.equals(node)) {
                    graph.putEdge(node, successor);
                }
            }
        }
        if (Graphs.hasCycle(graph)) {
            throw new KDBizException(ResManager.loadKDString("规则之间存在循环依赖。", "RuleGraphService_0", "epm-eb-business"));
        }
        return graph;
    }

    /** Stores the successors of the nodes of a business model, replacing those stored for them. */
    public void saveSuccessors(Long bizModelId, List<GraphNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        Set<Long> ruleIds = new LinkedHashSet<>();
        nodes.forEach(n -> ruleIds.add(n.getNodeId()));
        DeleteServiceHelper.delete(ENTITY, new QFilter("bizmodel", "=", bizModelId).and("rule", "in", ruleIds).toArray());
        List<DynamicObject> rows = new ArrayList<>(nodes.size());
        for (GraphNode node : nodes) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("bizmodel", bizModelId);
            row.set("rule", node.getNodeId());
            row.set("number", node.getNodeNumber());
            row.set("name", node.getNodeName());
            StringBuilder successors = new StringBuilder();
            for (Long id : node.getSuccessorIds()) {
                successors.append(successors.length() == 0 ? "" : ",").append(id);
            }
            row.set("successors", successors.toString());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
