/*
 * Builds and saves rule execution cases for a business model by turning either member ranges or a
 * set of chosen rule ids into an ordered list of rule ids, then writing that list as the case's
 * rule entries. On the range path, genGraph expands member conditions into a per-dimension scope
 * of member numbers. genGraphByRuleCaseRange matches cached rules against that scope and hands
 * them to genGraphByRuleCase, which orders them by the dependency graph from RuleGraphService.
 * Depending on model parameters, it can also add the rules before and after them. On the rule
 * path, createExecCase loads the rule rows, orders them through genGraphByRuleCaseRule and saves a
 * new case. The singleton holds no mutable state; each call reads caches or the database afresh,
 * and further helpers update case status, build execute views, cancel records and sort related
 * rules.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.LeafRuleTraceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.params.RuleParamQueryServiceHelper;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecGenCaseRequest;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.ExecCaseWizardStepEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;

public class RuleCaseService {

    private static final Log log = EpmLogFactory.getLog(RuleCaseService.class);

    /**
     * Eager singleton; the private constructor below leaves getInstance as the only way in.
     */
    private static final RuleCaseService instance = new RuleCaseService();

    private RuleCaseService() {

    }

    public static RuleCaseService getInstance() {
        return instance;
    }

    /**
     * 生成虚拟执行方案
     */
    public RuleCase genVirtualCase(Long modelId, Long bizModelId, Long datasetId, Map<String, Set<String>> execMemberMap) {
        // The case is built in memory and never saved. execMemberMap is used as the scope exactly
        // as given, with none of the member expansion genGraph performs. Any exception inside the
        // try is logged and only sets the status to UPDATE_FAIL, so callers must check the status
        // rather than catch.
        RuleCase ruleCase = new RuleCase();
        ruleCase.setModelId(modelId);
        ruleCase.setBizModelId(bizModelId);
        ruleCase.setDataSetId(datasetId);

        try {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
            // 按成员范围生成排序后的规则ID
            List<Long> sortedRuleId = genGraphByRuleCaseRange(bizModelId, modelCache, ruleDtoList, execMemberMap);

            // Maps the sorted ids back to cached rule objects while keeping the graph order.
            // Collectors.toMap throws on a repeated id, which the catch turns into UPDATE_FAIL.
            Map<Long, RuleDto> objectMap =
                ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, Function.identity()));
            List<RuleRow> ruleRowList = sortedRuleId.stream().map(objectMap::get).map(RuleRow::new).collect(Collectors.toList());
            // each rule runs over the members that the case is made for (a report's), its filled range
            ruleRowList.forEach(ruleRow -> ruleRow.setFillExecRange(execMemberMap));
            ruleCase.setRowList(ruleRowList);
            ruleCase.setStatus(CaseUpdateStatusEnum.UPDATE_END);
        } catch (Exception e) {
            log.error(e);
            ruleCase.setStatus(CaseUpdateStatusEnum.UPDATE_FAIL);
        }
        return ruleCase;
    }

    /**
     * 将更新状态为'E'的执行方案改为'C'
     */
    public void updateStatus(Long modelId, Long bizModelId) {
        // Runs as plain SQL on the epm route and touches only rows for this model and business
        // model whose status is 'E'.
        String sql = "update t_eb_ruleexeccase set fupdatestatus = 'C' where fmodelid = ? and fbizmodelid = ? and fupdatestatus in ('E')";
        DB.execute(DBRoute.of("epm"), sql, new Object[] {modelId, bizModelId});
    }

    public List<Long> genGraph(RuleExecGenCaseRequest request) {
        // Maps each dimension in the request's ranges to a set of member numbers, then passes that
        // scope on for rule matching and ordering. Dimensions missing from ranges get no entry in
        // the scope.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(request.getModelId());

        Map<String, Long> viewIds = modelCache.getViewsByBusModel(request.getBizModelId());
        Map<String, List<MemberCondition>> ranges = request.getRanges();

        Map<String, Set<String>> leafScope = new HashMap<>(16);
        // 有无聚合判断--当前范围维度是否有指标，且都有聚合
        List<MemberCondition> metList =
            ranges.getOrDefault(SysDimensionEnum.Metric.getNumber(), Collections.emptyList());
        // allMatch on an empty stream is true, so with no metric range hasAgg stays true. For
        // example, metrics A (aggregated) and B (not aggregated) give false, and hierarchy
        // conditions in every dimension then keep non-leaf members too.
        boolean hasAgg = metList.stream().allMatch(
            e -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, e.getNumber()).hasAgg());
        ranges.forEach((dimensionNum, memberConditions) -> {
            Long viewId = viewIds.get(dimensionNum);

            Set<String> dimRef = new HashSet<>();
            for (MemberCondition memberCondition : memberConditions) {
                // A condition's own view id wins. An empty one falls back to the dimension's view
                // for the business model.
                Long tempViewId = IDUtils.toLong(memberCondition.getViewId());
                if (IDUtils.isEmptyLong(tempViewId)) {
                    tempViewId = viewId;
                }
                // Property-value conditions keep only leaf members whatever hasAgg is.
                if (memberCondition.isProp()) {
                    // 属性值范围
                    CustomPropertyValue customPropertyValue =
                        MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNum, memberCondition.getLongnumber());
                    List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, tempViewId, customPropertyValue);
                    Set<String> memberRef =
                        propMemberList.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                } else {
                    // 层级
                    String number = memberCondition.getNumber();
                    // Fetches the member together with its RangeEnum.ALL range. Only when hasAgg
                    // holds is this cut down to leaves.
                    List<Member> member = modelCache.getMember(dimensionNum, tempViewId, number, RangeEnum.ALL.getIndex());
                    Stream<Member> stream = member.stream();
                    if (hasAgg) {
                        stream = stream.filter(Member::isLeaf);
                    }
                    Set<String> memberRef = stream.map(BaseCache::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
            }
            // A dimension whose conditions yield no members aborts the whole generation. This also
            // happens when its condition list is empty, and the exception names the dimension.
            if (dimRef.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("成员范围中维度：%1没有明细成员，生成执行方案失败。", "RuleCase_48", "epm-eb-formplugin", dimensionNum));
            }
            leafScope.put(dimensionNum, dimRef);
        });


        List<RuleDto> ruleDtoList =
            RuleCacheService.getInstance().listRuleFromLocalCache(request.getBizModelId()).getRuleDtoList();

        return genGraphByRuleCaseRange(request.getBizModelId(), modelCache, ruleDtoList, leafScope);
    }

    public List<Long> genGraphByRuleCaseRange(Long bizModelId, IModelCacheHelper modelCache, List<RuleDto> ruleDtoList, Map<String, Set<String>> leafScope) {
        // Reads the pre/follow switches from model-level parameters range_pre_rule and
        // range_follow_rule, so the same scope can produce different lists per model.
        Long modelId = modelCache.getModelobj().getId();
        // 规则之间的图关系
        MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizModelId);

        LeafRuleTraceHelper.LeafRuleTraceContext leafRuleTraceContext =
            new LeafRuleTraceHelper.LeafRuleTraceContext(leafScope, ruleDtoList, totalGraph, modelCache);
        leafRuleTraceContext.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        // Every rule in the trace context is a candidate for matching against leafScope.
        leafRuleTraceContext.setBeMatchRules(leafRuleTraceContext.getAllRules());
        List<RuleNodeBo> matchRules = LeafRuleTraceHelper.matchRules(leafRuleTraceContext, leafScope);

        List<RuleDto> matchRuleDtos = matchRules.stream().map(RuleNodeBo::getRuleDto).collect(Collectors.toList());

        // 成员范围-前置规则
        boolean rangePreRule = RuleParamQueryServiceHelper.getRuleCaseRelationRuleParam(modelId, "range_pre_rule");
        // 成员范围-后续规则
        boolean rangeFollowRule = RuleParamQueryServiceHelper.getRuleCaseRelationRuleParam(modelId, "range_follow_rule");

        // Copying the LinkedHashSet into an ArrayList keeps the order genGraphByRuleCase produced.
        return new ArrayList<>(genGraphByRuleCase(totalGraph, ruleDtoList, matchRuleDtos, rangePreRule, rangeFollowRule));
    }

    /**
     * 规则之间的图关系
     * @param totalGraph 规则之间的图关系
     * @param ruleDtoList 规则总列表
     * @param matchRules 匹配出的规则列表
     * @param preRule 前置规则
     * @param followRule 后续规则
     */
    public Set<Long> genGraphByRuleCase(MutableGraph<GraphNode> totalGraph, List<RuleDto> ruleDtoList, List<RuleDto> matchRules, boolean preRule, boolean followRule) {
        // Returns an empty set when the graph is missing or either list is empty. Otherwise the
        // order is: the predecessor block (when preRule), then the matched rules that are in the
        // graph, in graph order, then the successor block (when followRule), then matched rules
        // not in the graph. resultRules is a LinkedHashSet, so a rule reached twice keeps its
        // first position. For example, rule 7 found in the predecessor block is not moved when the
        // induced subgraph lists it again.
        if (totalGraph == null || CollectionUtils.isEmpty(ruleDtoList) || CollectionUtils.isEmpty(matchRules)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        // 有序的结果ruleId
        Set<Long> resultRules = new LinkedHashSet<>(ruleDtoList.size());

        RuleGraphService ruleGraphService = RuleGraphService.getInstance();

        // 图中包含的规则
        List<GraphNode> inGraphNodes = new ArrayList<>(matchRules.size());
        // 不在图中的规则
        List<GraphNode> notInGraphNodes = new ArrayList<>(matchRules.size());

        // Matched rules are split by id only: those whose id is a node of the total graph are
        // ordered by edges, and the rest are appended at the end.
        Set<Long> graphNodeIdSet = totalGraph.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet());

        for (RuleDto ruleDto : matchRules) {
            GraphNode node = new GraphNode(ruleDto.getId(), ruleDto.getNumber(), ruleDto.getName());
            if (graphNodeIdSet.contains(ruleDto.getId())) {
                inGraphNodes.add(node);
            } else {
                notInGraphNodes.add(node);
            }
        }

        // 成员范围后续规则展开时，可能会再次命中已有规则，但是规则不能重复执行

        // 前置规则
        if (preRule) {
            MutableGraph<GraphNode> subGraphForStarNode =
                ruleGraphService.getPreSubGraphForStarNode(inGraphNodes, totalGraph, ruleDtoList);
            // sortRuleByGraph empties the graph it is given, so each subgraph is used for exactly
            // one pass.
            sortRuleByGraph(resultRules, subGraphForStarNode);
        }

        Set<GraphNode> nodeSet = new HashSet<>(inGraphNodes);
        // Graphs.inducedSubgraph builds a new graph, so draining it below leaves totalGraph intact
        // for the follow step.
        MutableGraph<GraphNode> inducedSubgraph = Graphs.inducedSubgraph(totalGraph, nodeSet);
        sortRuleByGraph(resultRules, inducedSubgraph);

        // 后续规则
        if (followRule) {
            // 从总图中，获取后续节点
            MutableGraph<GraphNode> subGraphForStarNode =
                ruleGraphService.getSubGraphForStarNode(inGraphNodes, totalGraph, ruleDtoList);

            sortRuleByGraph(resultRules, subGraphForStarNode);
        }
        // 不在图中的独立节点
        resultRules.addAll(notInGraphNodes.stream().map(GraphNode::getNodeId).collect(Collectors.toSet()));
        return resultRules;
    }

    public void sortRuleByGraph(Collection<Long> resultRules, MutableGraph<GraphNode> subGraphForStarNode) {
        // Appends the ids in layer order and leaves the passed graph with no nodes.
        List<Long> sortedRuleId = getSortedRuleId(subGraphForStarNode);
        resultRules.addAll(sortedRuleId);
    }

    public List<Long> getSortedRuleId(MutableGraph<GraphNode> resultGraph) {
        // Ids are added layer by layer. Every node from one getZeroNodes call comes before those
        // of later calls, and within a layer the order is the returned set's iteration order.
        // Removing each node lets the next call see the following layer, and the loop ends once
        // the graph is empty.
        List<Long> sortedRuleId = new LinkedList<>();
        while (!resultGraph.nodes().isEmpty()) {
            Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(resultGraph);
            for (GraphNode zeroNode : zeroNodes) {
                sortedRuleId.add(zeroNode.getNodeId());
                resultGraph.removeNode(zeroNode);
            }
        }
        return sortedRuleId;
    }

    /**
     * 自动生成/更新执行方案
     */
    public DynamicObject updateCaseEntity(Long modelId, String caseNumber) {
        // Finds the case by model and case number, then applies the status-gated regeneration
        // below.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("number", "=", caseNumber);
        DynamicObject doj = BusinessDataServiceHelper.loadSingle("eb_ruleexeccase", qfBuilder.toArray());

        return updateCaseEntity(doj);
    }

    /**
     * 生成规则集
     */
    @SuppressWarnings("unchecked")
    public DynamicObject updateCaseEntity(DynamicObject doj) {
        // Only cases in wait or fail status are regenerated; any other status returns the object
        // untouched and unsaved. The record is saved twice. The first save, in UPDATE_ING with the
        // rule entries cleared, makes the update visible while generation runs. The second save
        // stores the outcome, the time and the duration.
        if (CaseUpdateStatusEnum.UPDATE_WAIT.getCode().equals(doj.getString("updatestatus"))
            || CaseUpdateStatusEnum.UPDATE_FAIL.getCode().equals(doj.getString("updatestatus"))) {

            Date beforeDate = TimeServiceHelper.now();
            // 更新中
            doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_ING.getCode());
            doj.getDynamicObjectCollection("selectruleentity").clear();

            // The rest of the method works on the object returned by the save, including the range
            // entries read below.
            doj = SaveServiceHelper.save(new DynamicObject[] {doj})[0];

            try {
                Map<String, List<MemberCondition>> maps = new HashMap<>();
                DynamicObjectCollection rangeentity = doj.getDynamicObjectCollection("rangeentity");
                for (DynamicObject dynamicObject : rangeentity) {
                    String dimnumber = dynamicObject.getString("dimnumber");
                    String memberjson = dynamicObject.getString("memberjson");
                    // A range row with empty JSON is skipped. Its dimension is then left out of
                    // the scope instead of failing genGraph's empty-dimension check.
                    if (StringUtils.isNotEmpty(memberjson)) {
                        List<MemberCondition> memberList =
                            JsonUtils.readValue(memberjson, new TypeReference<List<MemberCondition>>() {
                            });
                        maps.put(dimnumber, memberList);
                    }
                }
                // 范围取自方案的成员范围分录
                RuleExecGenCaseRequest request = new RuleExecGenCaseRequest(doj.getLong("model.id"), doj.getLong("bizmodel.id"), doj.getLong("dataset.id"));
                request.setRanges(maps);
                List<Long> sortedRuleId = genGraph(request);

                DynamicObjectCollection entity = doj.getDynamicObjectCollection("selectruleentity");

                // Entry order follows the ordering produced by genGraph.
                for (Long ruleId : sortedRuleId) {
                    DynamicObject dynamicObject = entity.addNew();
                    dynamicObject.set("rulename", ruleId);
                }
                // 更新完成
                doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_END.getCode());
            } catch (Exception e) {
                // Any failure, including genGraph's empty-dimension exception, is logged and
                // leaves UPDATE_FAIL. The record is still saved below, and the fail status lets a
                // later call retry it.
                log.error("updateCaseError", e);
                doj.set("updatestatus", CaseUpdateStatusEnum.UPDATE_FAIL.getCode());
            }

            Date now = TimeServiceHelper.now();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String formattedDate = sdf.format(now);
            // Rounds the elapsed milliseconds up to whole seconds. For example, 1001 ms gives
            // (1001+999)/1000 = 2, exactly 1000 ms gives 1, and 0 ms gives 0.
            long diffInSeconds = (now.getTime() - beforeDate.getTime() + 999) / 1000;

            doj.set("updatedetail", ResManager.loadResFormat("更新时间：%1，耗时：%2s。", "RuleCase_49", "epm-eb-formplugin", formattedDate, diffInSeconds));
            doj.set("ruleupdatetime", now);
            doj = SaveServiceHelper.save(new DynamicObject[] {doj})[0];
        }
        return doj;
    }

    /**
     * @param ruleIdLongCollection               规则id集合
     * @return 规则执行方案
     */
    public DynamicObject createExecCase(Set<Long> ruleIdLongCollection) {
        // Rejects an empty input. The first id is then loaded alone, only to report a clear error
        // if that rule does not exist.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }

        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
            .field("fmodel")
            .whereEqual("fid", firstRuleIdLong)
            .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }

        // Ids with no record are dropped silently here. Only the first id was checked for
        // existence above.
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
            .field("fid", "fmodel", "fbizctrlrangeid", "fusescope")
            .whereIn("fid", ruleIdLongCollection)
            .toRowList();
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空", "RuleManagePlugin3_31", "epm-eb-formplugin", new Object[0]));
        }
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());

        // The case's model and business model come from the first loaded row only; the other rows'
        // values are not compared.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        Long bizCtrlRangeIdLong = ebBizruleset.getBizctrlrangeidLong();

        List<RuleDto> allEnableRuleDto =
            RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlRangeIdLong).getRuleDtoList();
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizCtrlRangeIdLong);

        // The ordering may hold ids beyond the input when the model's rule_pre_rule or
        // rule_follow_rule parameters pull in related rules.
        List<Long> sortedNodeIdLongList = genGraphByRuleCaseRule(ruleIdLongSet, graph, ebBizrulesetList, allEnableRuleDto, ebBizruleset.getModelLong());

        // Extra ids added by that expansion are loaded and unioned with the input rows. If there
        // are none, or none load, the input rows are used alone.
        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            List<Long> extraRuleIdLongList =
                sortedNodeIdLongList.stream().filter(item -> !ruleIdLongSet.contains(item)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                return ebBizrulesetList;
            }
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fusescope")
                .whereIn("fid", extraRuleIdLongList)
                .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return ebBizrulesetList;
            }
            return ListUtils.union(ebBizrulesetList, extraEbBizrulesetList);
        });
        // 按照依赖关系排序
        needSortEbBizrulesetList =
            needSortEbBizrulesetList.stream().sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1)).collect(Collectors.toList());

        // A fresh global id also forms the number "ZD-<id>", which is reused as the name. The case
        // starts in NONE update status at the rule wizard step, owned by the current user.
        DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccase");
        doj.set("id", GlobalIdUtil.genGlobalLongId());
        doj.set("number", "ZD-" + doj.get("id"));
        doj.set("name", doj.get("number"));
        doj.set("model", ebBizruleset.getModelLong());
        doj.set("bizmodel", bizCtrlRangeIdLong);
        doj.set("updatestatus", CaseUpdateStatusEnum.NONE.getCode());
        doj.set("type", RuleExecCaseTypeEnum.RULE.getCode());
        doj.set("currstep", ExecCaseWizardStepEnum.Rule.getNumber());
        doj.set("creator", RequestContext.getOrCreate().getCurrUserId());
        DynamicObjectCollection ruleEntity = doj.getDynamicObjectCollection("selectruleentity");

        for (EbBizruleset bizruleset : needSortEbBizrulesetList) {
            DynamicObject childDoj = ruleEntity.addNew();
            childDoj.set("rulename", bizruleset.getIdLong());
        }
        doj = SaveServiceHelper.save(new DynamicObject[] {doj})[0];
        return doj;
    }

    public List<Long> genGraphByRuleCaseRule(Set<Long> ruleIdLongSet, MutableGraph<GraphNode> graph, List<EbBizruleset> ebBizrulesetList, List<RuleDto> allEnableRuleDto, Long modelId) {
        // Returns an empty list for an empty id set or empty rows. Otherwise it builds lightweight
        // RuleDto objects (id, number, name) for rows whose id is in the set, reads the
        // rule_pre_rule and rule_follow_rule parameters, and orders the rules through
        // genGraphByRuleCase against all enabled rules.
        if (CollectionUtils.isEmpty(ruleIdLongSet) || CollectionUtils.isEmpty(ebBizrulesetList)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        // 规则之间的图关系
        // 用户输入的规则
        List<RuleDto> ruleDtoList = new ArrayList<>(ebBizrulesetList.size());
        for (EbBizruleset ebBizruleset : ebBizrulesetList) {
            if (!ruleIdLongSet.contains(ebBizruleset.getIdLong())) {
                continue;
            }
            RuleDto ruleDto = new RuleDto(ebBizruleset.getIdLong(), ebBizruleset.getNumberString(), ebBizruleset.getNameString());
            ruleDtoList.add(ruleDto);
        }

        // 前置规则
        boolean rulePreRule = RuleParamQueryServiceHelper.getRuleCaseRelationRuleParam(modelId, "rule_pre_rule");
        // 后续规则
        boolean ruleFollowRule = RuleParamQueryServiceHelper.getRuleCaseRelationRuleParam(modelId, "rule_follow_rule");
        return new ArrayList<>(genGraphByRuleCase(graph, allEnableRuleDto, ruleDtoList, rulePreRule, ruleFollowRule));
    }

    public void createExecCaseByOrder(List<Long> bizRuleIds, Long model, Long bizModel) {
        // Saves the ids exactly in the order given, with no graph ordering or duplicate removal.
        // An empty list raises a business exception.
        if (CollectionUtils.isEmpty(bizRuleIds)) {
            throw new KDBizException(
                ResManager.loadKDString("无可生成执行方案的规则，请检查。", "RuleManagePlugin3_59", "epm-eb-formplugin", new Object[0]));
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date());
        DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccase");
        doj.set("id", GlobalIdUtil.genGlobalLongId());
        // The number is built from the current time down to the second instead of from the
        // generated id.
        doj.set("number", "ZD-ORDER-" + date);
        doj.set("name", ResManager.loadKDString("按顺序执行规则", "RuleManagePlugin3_60", "epm-eb-formplugin", new Object[0]));
        doj.set("model", model);
        doj.set("bizmodel", bizModel);
        doj.set("updatestatus", CaseUpdateStatusEnum.NONE.getCode());
        doj.set("type", RuleExecCaseTypeEnum.RULE.getCode());
        doj.set("currstep", ExecCaseWizardStepEnum.Rule.getNumber());
        doj.set("creator", RequestContext.getOrCreate().getCurrUserId());
        DynamicObjectCollection ruleEntity = doj.getDynamicObjectCollection("selectruleentity");

        for (Long ruleId : bizRuleIds) {
            DynamicObject childDoj = ruleEntity.addNew();
            childDoj.set("rulename", ruleId);
        }
        SaveServiceHelper.save(new DynamicObject[] {doj});
    }

    public DynamicObject updateCaseStatus(Long caseId, CaseUpdateStatusEnum updateStatus, List<Long> sortedRuleId, Date beforeDate) {
        // Returns null for a null or zero id and for a missing record. With a null sortedRuleId,
        // only the status changes. Otherwise the entries are replaced, the update time is stamped,
        // and beforeDate must be non-null because it feeds the duration.
        if (caseId == null || caseId == 0L) {
            return null;
        }
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(caseId, "eb_ruleexeccase");
        if (doj == null) {
            return null;
        }

        doj.set("updatestatus", updateStatus.getCode());

        if (sortedRuleId != null) {
            DynamicObjectCollection entity = doj.getDynamicObjectCollection("selectruleentity");
            entity.clear();
            for (Long ruleId : sortedRuleId) {
                DynamicObject dynamicObject = entity.addNew();
                dynamicObject.set("rulename", ruleId);
            }
            doj.set("ruleupdatetime", TimeServiceHelper.now());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String formattedDate = sdf.format(doj.getDate("ruleupdatetime"));
            // The duration is measured up to the time just stored in ruleupdatetime and rounded up
            // the same way as in updateCaseEntity.
            long diffInSeconds = (doj.getDate("ruleupdatetime").getTime() - beforeDate.getTime() + 999) / 1000;

            doj.set("updatedetail", ResManager.loadResFormat("更新时间：%1，耗时：%2s。", "RuleCase_49", "epm-eb-formplugin", formattedDate, diffInSeconds));
        }

        Object[] save = SaveServiceHelper.save(new DynamicObject[] {doj});
        return (DynamicObject)save[0];
    }

    public List<ExecuteVo> queryExecuteVos(List<Long> selectIds) {
        // Produces one ExecuteVo per id found in the cached rule records, in the order of
        // selectIds. Ids missing from the cache are skipped. A RuleDto is attached only when
        // listRule returns one for that id.
        List<ExecuteVo> executeVos = new ArrayList<ExecuteVo>();

        //批量查出
        QFilter qFilter = new QFilter("id", "in", selectIds);
        Map<Object, DynamicObject> returnMap =
                BusinessDataServiceHelper.loadFromCache("eb_bizruleset",
                        "datasetid,number,usescope,account,metric", qFilter.toArray());
        if(returnMap != null){
            Map<Long, RuleDto> ruleDtoMap = LambdaUtils.get(() -> {
                // An empty id list skips the listRule query and leaves every view without a
                // RuleDto.
                if (CollectionUtils.isEmpty(selectIds)) {
                    return Collections.emptyMap();
                }
                List<RuleDto> ruleDtoList =
                    RuleService.getInstance().listRule(new QFilter("id", "in", selectIds), false, null);
                if (CollectionUtils.isEmpty(ruleDtoList)) {
                    return Collections.emptyMap();
                }
                return ruleDtoList.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
            });

            for (Long selectId : selectIds) {
                DynamicObject doj = returnMap.get(selectId);
                if(doj == null) {
                    continue;
                }
                ExecuteVo vo = new ExecuteVo();
                // The view's rule id comes from the loaded record, not from the loop variable.
                long ruleId = doj.getLong("id");
                vo.setRuleId(ruleId);
                RuleDto ruleDto = ruleDtoMap.get(ruleId);
                if (ruleDto != null) {
                    vo.setRuleDto(ruleDto);
                }
                executeVos.add(vo);
            }
        }
        return executeVos;
    }

    public String setRecordCancelExecute(Long focusRowPkId) {
        // Returns "" when the stored status code has no enum, and a message when the record is
        // already successful, failed or partly failed. In every other case it sets CANCEL, records
        // the current user as cancelor, saves the record and returns null.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eb_executecaserecord");
        String executestatus = record.getString("executestatus");
        ExecuteStatusEnum enumByIndex = ExecuteStatusEnum.getEnumByIndex(executestatus);
        if (enumByIndex == null) {
            return "";
        }

        if(!ExecuteStatusEnum.SUCCESS.getIndex().equals(executestatus) && !ExecuteStatusEnum.FAILED.getIndex().equals(executestatus)
                && !ExecuteStatusEnum.PARTFAILED.getIndex().equals(executestatus)){
            record.set("cancelor", UserUtils.getUserId());
            record.set("executestatus",ExecuteStatusEnum.CANCEL.getIndex());
            SaveServiceHelper.save(new DynamicObject[]{record});
        }else{
            return ResManager.loadKDString("非执行中的记录不允许修改为取消执行。", "ExecuteRuleServiceImpl_15", "epm-eb-formplugin", enumByIndex.getName());
        }
        return null;
    }

    public List<Long> getGraphRelationRuleList(Long bizModelIdLong, Set<Long> enableRuleIdLongSet) {
        // Returns an empty list for an empty set. The graph is built from the cached enabled rule
        // list, not loaded by business model id. The same set serves both as the tie-break list
        // and as the rules to sort, so ties follow that set's iteration order.
        if (CollectionUtils.isEmpty(enableRuleIdLongSet)) {
            return Collections.emptyList();
        }
        List<RuleDto> allEnableRuleDto =
            RuleCacheService.getInstance().listRuleFromLocalCache(bizModelIdLong).getRuleDtoList();

        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);

        return getRelationSortedNodeIds(enableRuleIdLongSet, enableRuleIdLongSet, graph);
    }

    /**
     * @param ruleIdLongCollection 规则执行方案中的集合
     * @param ruleIdLongSet 待排序的规则集合
     * @param graph 规则图
     */
    public List<Long> getRelationSortedNodeIds(Set<Long> ruleIdLongCollection, Set<Long> ruleIdLongSet,
        MutableGraph<GraphNode> graph) {
        // Copies the rule graph into a graph keyed by id strings. It is built without self-loops,
        // so a self-loop edge in the source would make putEdge throw.
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();

        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }
        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()),
                ObjUtils.getString(edge.nodeV().getNodeId()));
        }

        // 不在图中的规则列表
        Set<Long> notInGraphSet = new HashSet<>(16);
        // Rules whose id is not a node are set aside and appended after the sorted ones, in hash
        // order.
        ruleIdLongSet.forEach(e -> {
            if (!mutableGraph.nodes().contains(IDUtils.toString(e))) {
                notInGraphSet.add(e);
            }
        });

        // 图中规则及其可达节点
        Set<String> reachableNodeSet = ruleIdLongSet.stream()
            .filter(e -> !notInGraphSet.contains(e))
            .map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item)))
            .flatMap(item -> item.stream())
            .collect(Collectors.toSet());

        // 子图
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        // The subgraph is turned into a tree whose nodes carry a depth, an id string and an order
        // value, which the comparator below uses.
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);

        List<String> ruldIdStringList =
            ruleIdLongCollection.stream().map(item -> ObjUtils.getString(item)).collect(Collectors.toList());
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator =
            Comparator.comparing(RelationGraphNodePojoTree::getDeepInteger).thenComparing(item -> {
                int indexInt = ruldIdStringList.indexOf(item.getCurrentString());
                if (indexInt < 0) {
                    return Integer.MAX_VALUE;
                }
                return indexInt + 1;
            }).thenComparing(RelationGraphNodePojoTree::getOrderInteger);

        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree).stream()
            .filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString()))
            .sorted(relationGraphNodePojoTreeComparator)
            .map(item -> ObjUtils.getLong(item.getCurrentString()))
            .collect(Collectors.toList());

        // 添加不在图中的规则
        sortedNodeIdLongList.addAll(notInGraphSet);
        return sortedNodeIdLongList;
    }
}
