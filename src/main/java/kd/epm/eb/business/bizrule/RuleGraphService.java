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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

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

    /** The stored graph of the business model's rules; none stored, that of its enabled rules (as updateGraphByModel stores it). */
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
        if (nodes.isEmpty()) {
            List<RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
            nodes = buildAdjNodeList(rules, rules.isEmpty() ? null : ModelCacheContext.getOrCreate(rules.get(0).getModelId()), new AccountRelationTester(false));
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

    /** The stored graph among these rules (of their business model): nodes that are not stored stand alone. */
    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> rules) {
        List<GraphNode> nodes = new ArrayList<>(rules.size());
        Map<Long, GraphNode> byId = new HashMap<>(rules.size() * 2);
        for (RuleDto rule : rules) {
            GraphNode node = new GraphNode(rule.getId(), rule.getNumber(), rule.getName());
            nodes.add(node);
            byId.put(rule.getId(), node);
        }
        if (!byId.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "rule,successors",
                    new QFilter("rule", "in", byId.keySet()).toArray())) {
                GraphNode node = byId.get(row.getLong("rule"));
                String successors = row.getString("successors");
                if (node != null && successors != null) {
                    for (String id : successors.split(",")) {
                        if (!id.trim().isEmpty() && byId.containsKey(Long.valueOf(id.trim()))) {
                            node.getSuccessorIds().add(Long.valueOf(id.trim()));
                        }
                    }
                }
            }
        }
        return buildDagGraph(nodes);
    }

    /** The nodes of the rules with their successors: the rules that read what each one writes. */
    public List<GraphNode> buildAdjNodeList(List<RuleDto> rules, IModelCacheHelper modelCache, AccountRelationTester tester) {
        List<GraphNode> nodes = new ArrayList<>(rules.size());
        for (RuleDto writer : rules) {
            GraphNode node = new GraphNode(writer.getId(), writer.getNumber(), writer.getName());
            for (RuleDto reader : rules) {
                if (!reader.getId().equals(writer.getId()) && tester.isRelated(writer, reader, modelCache)) {
                    node.getSuccessorIds().add(reader.getId());
                }
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * The nodes of the business model's rules to store after the affected rules changed; the
     * stored nodes of affected rules that are no longer among the rules are dropped.
     */
    public List<GraphNode> getGraphNodes(Long bizModelId, List<RuleDto> rules, Set<Long> affectedRuleIds, Long modelId) {
        Set<Long> ruleIds = new LinkedHashSet<>();
        rules.forEach(rule -> ruleIds.add(rule.getId()));
        Set<Long> gone = new LinkedHashSet<>(affectedRuleIds);
        gone.removeAll(ruleIds);
        if (!gone.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("bizmodel", "=", bizModelId).and("rule", "in", gone).toArray());
        }
        List<GraphNode> nodes = buildAdjNodeList(rules, ModelCacheContext.getOrCreate(modelId), new AccountRelationTester(false));
        buildDagGraph(nodes);
        return nodes;
    }

    /** Rebuilds and stores the graphs of every business model of the model from their enabled rules. */
    public void updateGraphByModel(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray())) {
            Long bizModelId = bizModel.getLong("id");
            List<RuleDto> rules = RuleService.getInstance().listRule(bizModelId, true, null);
            List<GraphNode> nodes = buildAdjNodeList(rules, modelCache, new AccountRelationTester(false));
            buildDagGraph(nodes);
            DeleteServiceHelper.delete(ENTITY, new QFilter("bizmodel", "=", bizModelId).toArray());
            saveSuccessors(bizModelId, nodes);
        }
    }

    /**
     * A rule's year value functions (eb_rulefunctionsentity) may only take their years along a
     * dimension that the rule's left side holds (the account dimension always may).
     */
    public void checkYearValueFun(List<RuleDto> rules, IModelCacheHelper modelCache) {
        Map<Long, RuleDto> byId = new HashMap<>(rules.size() * 2);
        rules.forEach(rule -> byId.put(rule.getId(), rule));
        if (byId.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_rulefunctionsentity", "ruleid,functiontype,functioninfostr",
                new QFilter("ruleid", "in", byId.keySet()).and("functiontype", "=", RuleFunctionEnum.YearValue.name()).toArray())) {
            RuleDto rule = byId.get(row.getLong("ruleid"));
            JSONObject values = row.getString("functioninfostr") == null ? null : JSON.parseObject(row.getString("functioninfostr"));
            String dimNumber = values == null ? null : values.getString(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (rule == null || dimNumber == null || SysDimensionEnum.Account.getNumber().equals(dimNumber)
                    || rule.getLeftMembers().isEmpty() || rule.getLeftMembers().containsKey(dimNumber)) {
                continue;
            }
            throw new KDBizException(ResManager.loadResFormat("规则“%1”的跨年取数函数设置了左式不存在的维度“%2”，请检查。",
                    "RuleGraphService_42", "epm-eb-business", rule.getNumber(), dimNumber));
        }
    }

    /** The rules that lead to the start nodes (their ancestors), with the edges among them. */
    public MutableGraph<GraphNode> getPreSubGraphForStarNode(List<GraphNode> startNodes, MutableGraph<GraphNode> totalGraph, List<RuleDto> rules) {
        Set<GraphNode> nodes = new LinkedHashSet<>();
        for (GraphNode start : startNodes) {
            if (totalGraph.nodes().contains(start)) {
                nodes.addAll(Graphs.reachableNodes(Graphs.transpose(totalGraph), start));
            }
        }
        nodes.removeAll(startNodes);
        return Graphs.inducedSubgraph(totalGraph, nodes);
    }

    /** The rules that the start nodes lead to (their descendants), with the edges among them. */
    public MutableGraph<GraphNode> getSubGraphForStarNode(List<GraphNode> startNodes, MutableGraph<GraphNode> totalGraph, List<RuleDto> rules) {
        Set<GraphNode> nodes = new LinkedHashSet<>();
        for (GraphNode start : startNodes) {
            if (totalGraph.nodes().contains(start)) {
                nodes.addAll(Graphs.reachableNodes(totalGraph, start));
            }
        }
        nodes.removeAll(startNodes);
        return Graphs.inducedSubgraph(totalGraph, nodes);
    }
}
