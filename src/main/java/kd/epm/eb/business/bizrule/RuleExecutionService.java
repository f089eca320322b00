package kd.epm.eb.business.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * Runs business rules after data changed: the rules that read a changed cell run on the cells
 * they write for it, and what they change goes on to the rules that read that (the rule chain).
 */
public class RuleExecutionService {

    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }

    /** Sends the message to the model's managers, tagged with the tags. */
    public void sendMessage(long modelId, List<String> tagList, String title, String content) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setUserIds(new ArrayList<>(ModelServiceHelper.getModelManagerIds(modelId)));
        messageInfo.setSenderId(UserServiceHelper.getCurrentUserId());
        messageInfo.setTitle(title);
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageContent(new LocaleString(content));
        messageInfo.setMessageTag(new LocaleString(String.join(",", tagList)));
        messageInfo.setType("message");
        messageInfo.setPubaccNumber("systempubacc");
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * The rule and the rules of the graph that offset it: those that write the same cells (the
     * same left members), which run as one.
     */
    public Set<Long> getOffsetRuleId(RuleBo rule, MutableGraph<GraphNode> graph, MutableGraph<GraphNode> totalGraph, RuleExecutionContext context) {
        Set<Long> ruleIds = new LinkedHashSet<>();
        ruleIds.add(rule.getId());
        Map<Long, RuleDto> rules = new LinkedHashMap<>();
        for (RuleDto dto : RuleCacheService.getInstance().listRuleFromLocalCache(rule.getRuleDto().getBizCtrlRangeId()).getRuleDtoList()) {
            rules.put(dto.getId(), dto);
        }
        for (GraphNode node : graph.nodes()) {
            RuleDto other = rules.get(node.getNodeId());
            if (other != null && !other.getLeftMembers().isEmpty() && other.getLeftMembers().equals(rule.getRuleDto().getLeftMembers())) {
                ruleIds.add(other.getId());
            }
        }
        return ruleIds;
    }

    /** Adds to the scope the leaves that the offset rules write. */
    public void unionOffsetLeft(Set<Long> offsetRuleIds, Map<String, Set<String>> leafScope, RuleBo rule, Map<Long, RuleBo> allRules,
            IModelCacheHelper modelCache) {
        for (Long ruleId : offsetRuleIds) {
            RuleBo offset = allRules.get(ruleId);
            if (offset == null) {
                continue;
            }
            offset.getRuleDto().getLeftMembers().forEach((dimNumber, numbers) -> {
                Set<String> scope = leafScope.computeIfAbsent(dimNumber, k -> new LinkedHashSet<>());
                for (String number : numbers) {
                    for (Member leaf : modelCache.getMember(dimNumber, 0L, number, RangeEnum.VALUE_90.getIndex())) {
                        scope.add(leaf.getNumber());
                    }
                }
            });
        }
    }

    /**
     * The rule chain from changed cells of a data set: each enabled rule of its business model that
     * reads changed cells runs (once in the chain, after the rules that write what it reads) on the
     * leaves it writes, with those cells' members in the dimensions it leaves open; the cells it
     * changes go on. The cells changed by the chain.
     */
    public List<BGCell> executeRuleChain(RuleTemplateInfo templateInfo, Long dataSetId, Long modelId, List<BGCell> changedCells, String executeType) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        List<RuleDto> rules = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
        // in dependency order (as RuleGraphService's zero nodes give it); in a cycle, the first rule left
        Map<Long, RuleDto> byId = new LinkedHashMap<>();
        rules.forEach(rule -> byId.put(rule.getId(), rule));
        MutableGraph<GraphNode> graph = GraphBuilder.directed().build();
        List<GraphNode> nodes = RuleGraphService.getInstance().buildAdjNodeList(rules, modelCache, new AccountRelationTester(false));
        nodes.forEach(graph::addNode);
        nodes.forEach(node -> node.getSuccessorIds().forEach(id -> graph.putEdge(node, new GraphNode(id, null))));
        List<RuleDto> ordered = new ArrayList<>(rules.size());
        while (!graph.nodes().isEmpty()) {
            Set<GraphNode> zero = RuleGraphService.getInstance().getZeroNodes(graph);
            GraphNode first = (zero.isEmpty() ? graph.nodes() : zero).iterator().next();
            ordered.add(byId.get(first.getNodeId()));
            graph.removeNode(first);
        }
        Set<Long> ran = new LinkedHashSet<>();
        List<BGCell> allChanged = new ArrayList<>();
        List<BGCell> cells = changedCells == null ? new ArrayList<>() : new ArrayList<>(changedCells);
        for (boolean more = true; more; ) {
            more = false;
            for (RuleDto rule : ordered) {
                if (ran.contains(rule.getId())) {
                    continue;
                }
                // the scope of every changed cell that the rule reads (each organisation's, ...)
                Map<String, Set<String>> scope = new LinkedHashMap<>();
                for (BGCell read : cells) {
                    if (firstRead(rule, Collections.singletonList(read)) != null) {
                        writeScope(rule, read, modelCache).forEach((dim, members) -> scope.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(members));
                    }
                }
                if (scope.isEmpty()) {
                    continue;
                }
                ran.add(rule.getId());
                more = true;
                List<BGCell> changed = OlapCommService.getInstance().calcAndSave(
                        new AlgoCalcRequest(modelId, dataSetId, scope, Collections.singletonList(rule)));
                if (changed != null) {
                    cells.addAll(changed);
                    allChanged.addAll(changed);
                }
            }
        }
        return allChanged;
    }

    private static BGCell firstRead(RuleDto rule, List<BGCell> cells) {
        for (BGCell cell : cells) {
            for (Map<String, Set<String>> term : rule.getRightMembers().values()) {
                boolean reads = true;
                for (Map.Entry<String, Set<String>> dim : term.entrySet()) {
                    String member = cell.getMemberMap().get(dim.getKey());
                    if (member != null && dim.getValue() != null && !dim.getValue().isEmpty() && !dim.getValue().contains(member)) {
                        reads = false;
                        break;
                    }
                }
                if (reads && !term.isEmpty()) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static Map<String, Set<String>> writeScope(RuleDto rule, BGCell cell, IModelCacheHelper modelCache) {
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        cell.getMemberMap().forEach((dimNumber, member) -> {
            Set<String> left = rule.getLeftMembers().get(dimNumber);
            Set<String> members = new LinkedHashSet<>();
            if (left == null || left.isEmpty()) {
                members.add(member);
            } else {
                for (String number : left) {
                    for (Member leaf : modelCache.getMember(dimNumber, 0L, number, RangeEnum.VALUE_90.getIndex())) {
                        members.add(leaf.getNumber());
                    }
                }
            }
            scope.put(dimNumber, members);
        });
        return scope;
    }
}
