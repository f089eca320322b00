package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbExecutecase;
import kd.epm.eb.common.orm.EbExecutecaseRule;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphNodePojoTree;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleUtils {

    private static final Log log = EpmLogFactory.getLog(RuleUtils.class);

    public static void cancelRelease(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("取消发布的规则为空。","RuleManagePlugin3_26","epm-eb-formplugin"));
        }
        // The org model and business control range come only from the first rule. Every rule in
        // the collection is treated as belonging to that same range.
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        //获取第一个规则的机构模型
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fmodel","fbizctrlrangeid").whereEqual("fid",firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。","RuleManagePlugin3_34", "epm-eb-formplugin",firstRuleIdLong));
        }
        //取数
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid","fmodel","fbizctrlrangeid","fnumber","fstatus").whereIn("fid",ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。","RuleManagePlugin3_34", "epm-eb-formplugin", StrUtils.join(",",ruleIdLongCollection)));
        }
        // Only rules currently in the ENABLE state are cancelled. Others are silently skipped. If
        // none qualify, the whole call is rejected.
        ebBizrulesetList = ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则为未发布状态。","RuleManagePlugin3_33", "epm-eb-formplugin"));
        }
        //判断是否存在编辑态的规则
        checkHasEditStatusRule(ebBizrulesetList);
        Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream().map(item -> ObjUtils.getLong(item.getIdLong())).collect(Collectors.toSet());
        //更新状态
        OrmBuilder.clazz(EbBizruleset.class).field("fstatus")
                .param(ObjUtils.getObjectArray(EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString()))
                .whereIn("fid",enableRuleIdLongSet)
                .update();
        // The status update, the relation disable and the case refresh run in this order with no
        // surrounding transaction shown, so a failure part way leaves the earlier steps applied.
        RuleRelationService.getInstance().disableRules(firstEbBizruleset.getBizctrlrangeidLong(),enableRuleIdLongSet);

        RuleCaseService.getInstance().updateStatus(firstEbBizruleset.getModelLong(),firstEbBizruleset.getBizctrlrangeidLong());

        log.info("cancelRelease_rule:" + JsonUtils.getJsonString(enableRuleIdLongSet));
    }

    public static void checkHasEditStatusRule(List<EbBizruleset> ebBizRuleSetList) {
        if (ebBizRuleSetList == null || ebBizRuleSetList.isEmpty()) {return;}
        EbBizruleset ebBizruleset = ebBizRuleSetList.get(0);
        Long modelLong = ebBizruleset.getModelLong();
        // An edit-state copy of a rule is stored as a separate row whose number is the original
        // number plus ".edit". The query looks for such rows within the first rule's model.
        Set<String> editRuleNumSet = ebBizRuleSetList.stream().map(item -> item.getNumberString() + ".edit").collect(Collectors.toSet());

        QFilter qFilter = new QFilter("model", "=", modelLong);
        qFilter.and("number" , "in" , editRuleNumSet);
        DynamicObjectCollection editRuleList = QueryServiceHelper.query("eb_bizruleset", "number", new QFilter[]{qFilter});
        if (CollectionUtils.isNotEmpty(editRuleList)) {
            // The ".edit" suffix is stripped so the message lists the original rule numbers.
            Set<String> hasEditRuleNumberSet = editRuleList.stream().map(item -> StringUtils.substringBeforeLast(item.getString("number"), ".edit")).collect(Collectors.toSet());
            throw new KDBizException(ResManager.loadResFormat("规则%1存在编辑态的规则不允许取消发布。","RuleManagePlugin3_64","epm-eb-formplugin",StrUtils.join(",",hasEditRuleNumberSet)));
        }
    }

    /**
     * Returns null when there are no locks, or when every lock is held by the current user.
     * Otherwise it returns one message per lock held by another user, joined by commas.
     */
    public static String getMutexMessageString(List<Long> ruleIdLongList) {
        List<MutexPojo> mutexPojoList = getRuleMutexPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }
        RequestContext requestContext = RequestContext.get();
        long currUserIdLong = requestContext.getCurrUserId();
        List<MutexPojo> notCurrentUserMutexPojoList = mutexPojoList.stream().filter(item -> currUserIdLong != item.getUserIdLong()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notCurrentUserMutexPojoList)) {
            return null;
        }
        //判断和当前用户是否一致
        //获取不为当前用户的被编辑的信息
        return notCurrentUserMutexPojoList.stream()
                .map(item -> ResManager.loadResFormat("%1正在被%2编辑。","RuleManagePlugin3_29", "epm-eb-formplugin",item.getParamString(),item.getUserNameString())).collect(Collectors.joining(","));
    }

    public static List<MutexPojo> getRuleMutexPojoList(List<Long> ruleIdLongList) {
        return LockUtils.getMutexList(LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * Locks are keyed by rule id under the RULE_MUTEX_KEY_STRING prefix and tagged with the
     * current user. The map value, the rule number, becomes the display text used in the conflict
     * message.
     */
    public static List<MutexPojo> setRuleMutexPojoList(Map<Long, String> ruleIdAndNumberMap) {
        RequestContext requestContext  = RequestContext.get();
        List<MutexPojo> mutexPojoList = ruleIdAndNumberMap.entrySet().stream().map(item -> {
            MutexPojo mutexPojo = new MutexPojo();
            mutexPojo.setOriginKeyString(ObjUtils.getString(item.getKey()));
            mutexPojo.setKeyString(LockUtils.getPrefixKeyString("RULE_MUTEX_KEY_STRING", mutexPojo.getOriginKeyString()));
            mutexPojo.setUserIdLong(requestContext.getCurrUserId());
            mutexPojo.setUserNameString(requestContext.getUserName());
            mutexPojo.setParamString(item.getValue());
            return mutexPojo;
        }).collect(Collectors.toList());
        return LockUtils.setMutexList(mutexPojoList);
    }

    public static void removeRuleMutexPojoList(Long modelIdLong ,List<Long> ruleIdLongList) {
        // Nothing is removed when the model id is null or 0, or when the id list is empty.
        if (ObjUtils.nullOrZero(modelIdLong) || CollectionUtils.isEmpty(ruleIdLongList)) {return;}
        LockUtils.removeMutexPojoList(ObjUtils.getString(modelIdLong),LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING", ruleIdLongList));
    }

    /**
     * Builds and saves an execution case covering the selected rules plus every rule downstream of
     * them, in dependency order. Its number is "ZD-" followed by the new id, and the name is the
     * same as the number.
     */
    public static EbExecutecase createExecuteCase(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空","RuleManagePlugin3_31","epm-eb-formplugin"));
        }
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        //获取第一个规则的机构模型
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fmodel").whereEqual("fid",firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。","RuleManagePlugin3_34", "epm-eb-formplugin",firstRuleIdLong));
        }
        //取数
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid","fmodel","fbizctrlrangeid","fusescope").whereIn("fid",ruleIdLongCollection).toRowList();
        // This checks the input collection again, not the query result. An empty result therefore
        // fails at get(0) below instead of raising this message.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("参数不可为空","RuleManagePlugin3_31", "epm-eb-formplugin"));
        }
        Set<Long> ruleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
        // Model and business model are taken from the first loaded row, so all rules are assumed
        // to share one business model.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        //获取所有的依赖树
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(ebBizruleset.getBizctrlrangeidLong());
        //将节点类型转为String
        MutableGraph<String> mutableGraph = GraphBuilder.directed().allowsSelfLoops(false).build();
        for (GraphNode graphNode : graph.nodes()) {
            mutableGraph.addNode(ObjUtils.getString(graphNode.getNodeId()));
        }
        for (EndpointPair<GraphNode> edge : graph.edges()) {
            mutableGraph.putEdge(ObjUtils.getString(edge.nodeU().getNodeId()),ObjUtils.getString(edge.nodeV().getNodeId()));
        }
        //获取到选中的规则以后所能到达的节点以及自身节点
        Set<String> reachableNodeSet = ruleIdLongSet.stream().map(item -> Graphs.reachableNodes(mutableGraph, ObjUtils.getString(item))).flatMap(item -> item.stream()).collect(Collectors.toSet());
        //转换为图
        MutableGraph<String> subGraph = Graphs.inducedSubgraph(mutableGraph, reachableNodeSet);
        RelationGraphNodePojoTree relationGraphNodePojoTree = RelationGraphUtils.getRelationGraphNodePojoTree(subGraph);

        List<String> ruldIdStringList = ruleIdLongCollection.stream().map(item -> ObjUtils.getString(item)).collect(Collectors.toList());
        // Sort key order: first by depth in the dependency tree, then by the caller's own
        // selection order, then by the tree's node order. Rules pulled in only as downstream
        // dependents are not in the caller's list, so they get Integer.MAX_VALUE and sort after
        // the chosen rules of the same depth.
        Comparator<RelationGraphNodePojoTree> relationGraphNodePojoTreeComparator = Comparator.comparing(RelationGraphNodePojoTree::getDeepInteger).thenComparing(item -> {
            int indexInt = ruldIdStringList.indexOf(item.getCurrentString());
            if (indexInt < 0) {
                return Integer.MAX_VALUE;
            }
            // The index is shifted by one so that chosen rules rank 1..n, and all of them rank
            // before the MAX_VALUE given to rules that were not chosen.
            return indexInt + 1;
        }).thenComparing((Function<RelationGraphNodePojoTree, Integer>) RelationGraphNodePojoTree::getOrderInteger);
        //获取到的规则已经排好顺序的RuleIdStringList
        List<Long> sortedNodeIdLongList = RelationGraphUtils.getItemRelationGraphNodePojoTreeList(relationGraphNodePojoTree).stream().filter(item -> !"DEFAULT_ROOT_NODE_ID_STRING".equals(item.getCurrentString()))
                .sorted(relationGraphNodePojoTreeComparator)
                .map(item -> ObjUtils.getLong(item.getCurrentString()))
                .collect(Collectors.toList());
        //找出没有被选中的规则
        List<EbBizruleset> needSortEbBizrulesetList = LambdaUtils.get(() -> {
            //没有被包含的Id
            List<Long> extraRuleIdLongList = sortedNodeIdLongList.stream().filter(item -> !ruleIdLongSet.contains(item)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(extraRuleIdLongList)) {
                //没有多出的情况
                return ebBizrulesetList;
            }
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid","fmodel","fbizctrlrangeid","fusescope").whereIn("fid",extraRuleIdLongList).toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return ebBizrulesetList;
            }
            // The union keeps the selected rules first and then the extra dependents. The stream
            // sort below sets the final order.
            return ListUtils.union(ebBizrulesetList,extraEbBizrulesetList);
        });
        needSortEbBizrulesetList = needSortEbBizrulesetList.stream()
                .sorted(Comparator.comparing(item -> sortedNodeIdLongList.indexOf(item.getIdLong()) + 1))
                .collect(Collectors.toList());
        //获取到对应的规则顺序，创建对应的执行方案
        EbExecutecase ebExecutecase = new EbExecutecase();
        ebExecutecase.setIdLong(GlobalIdUtil.genGlobalLongId());
        ebExecutecase.setNumberString("ZD-" + ebExecutecase.getIdLong());
        ebExecutecase.setNameString(ebExecutecase.getNumberString());
        ebExecutecase.setModelidLong(ebBizruleset.getModelLong());
        ebExecutecase.setBusinessmodelidLong(ebBizruleset.getBizctrlrangeidLong());
        // The count includes the downstream rules that were added, not only the selected ones.
        ebExecutecase.setRuleamountLong(ObjUtils.getLong(needSortEbBizrulesetList.size()));
        List<EbExecutecaseRule> ebExecutecaseRuleList = needSortEbBizrulesetList.stream().map(item -> {
            EbExecutecaseRule ebExecutecaseRule1 = new EbExecutecaseRule();
            ebExecutecaseRule1.setEntryidLong(GlobalIdUtil.genGlobalLongId());
            ebExecutecaseRule1.setIdLong(ebExecutecase.getIdLong());
            ebExecutecaseRule1.setBizruleidLong(item.getIdLong());
            ebExecutecaseRule1.setScopeString(item.getUsescopeString());
            return ebExecutecaseRule1;
        }).collect(Collectors.toList());
        //保存数据
        Date date = TimeServiceHelper.now();
        Long userIdLong = UserUtils.getUserId();
        DynamicObject bizruledimfilterDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");
        bizruledimfilterDynamicObject.set("id",ebExecutecase.getIdLong());
        bizruledimfilterDynamicObject.set("name",ebExecutecase.getNameString());
        bizruledimfilterDynamicObject.set("number",ebExecutecase.getNumberString());
        bizruledimfilterDynamicObject.set("model",ebExecutecase.getModelidLong());
        bizruledimfilterDynamicObject.set("businessmodel",ebExecutecase.getBusinessmodelidLong());
        bizruledimfilterDynamicObject.set("ruleamount",ebExecutecase.getRuleamountLong());
        bizruledimfilterDynamicObject.set("createtime",date);
        bizruledimfilterDynamicObject.set("modifytime",date);
        bizruledimfilterDynamicObject.set("creator",userIdLong);
        bizruledimfilterDynamicObject.set("modifier",userIdLong);
        DynamicObjectCollection ruleentityDynamicObjectCollection = bizruledimfilterDynamicObject.getDynamicObjectCollection("ruleentity");
        // The case is a new object, so clearing makes sure the entry rows hold only the rules
        // added below.
        ruleentityDynamicObjectCollection.clear();
        for (int i = 0; i < ebExecutecaseRuleList.size(); i++) {
            EbExecutecaseRule ebExecutecaseRule = ebExecutecaseRuleList.get(i);
            DynamicObject dynamicObject = ruleentityDynamicObjectCollection.addNew();
            dynamicObject.set("bizrule",ebExecutecaseRule.getBizruleidLong());
            dynamicObject.set("scope",ebExecutecaseRule.getScopeString());
            // Sequence numbers are 1-based and follow the sorted list order. For example, three
            // rules get seq 1, 2 and 3.
            dynamicObject.set("seq",ObjUtils.getLong(i + 1));
        }
        SaveServiceHelper.save(new DynamicObject[]{bizruledimfilterDynamicObject});
        return ebExecutecase;
    }

    /**
     * Asks the coding rule service for sizeInt numbers at once, one placeholder object per number,
     * all bound to the model. A non-positive sizeInt sends an empty list, and an empty result
     * raises the "failed" error.
     */
    public static List<Long> getRuleAutoIncrementNumberLongList(Long modelIdLong,int sizeInt) {
        if (ObjUtils.nullOrZero(modelIdLong)) {
            throw new KDBizException(ResManager.loadResFormat("请填写体系ID。","RuleErrorInfo_31","epm-eb-formplugin"));
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(sizeInt);
        for (int i = 0; i < sizeInt; i++) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_rule_auto_increment");
            dynamicObject.set("modelid",modelIdLong);
            dynamicObjectList.add(dynamicObject);
        }
        List<String> numberStringList = CodeRuleServiceUtils.getNumberStringList("epm_rule_auto_increment", dynamicObjectList);
        if (CollectionUtils.isEmpty(numberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。","RuleErrorInfo_30","epm-eb-formplugin"));
        }
        return numberStringList.stream().map(item -> {
            // A blank number in the result fails the whole batch instead of being skipped.
            if (StringUtils.isBlank(item)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。","RuleErrorInfo_30","epm-eb-formplugin"));
            }
            // Leading zeros are stripped before parsing, so a code such as "000123" becomes 123.
            // NumberUtils.isCreatable treats a leading 0 as octal, so "010" would otherwise fail
            // or parse to the wrong value. A code made only of zeros becomes empty here and is
            // rejected on the next line.
            item = item.replaceAll("^(0+)", "");
            if (!NumberUtils.isCreatable(item)) {
                throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。","RuleErrorInfo_30","epm-eb-formplugin"));
            }
            return NumberUtils.createLong(item);
        }).collect(Collectors.toList());
    }
}
