package kd.epm.eb.formplugin.rulemanage.utils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 规则分析工具包
 */
public class RuleUtils {
    private static final Log log = EpmLogFactory.getLog(RuleUtils.class);

    /**
     * 为规则公式中缺少的维度补充缺省成员None，并更新规则的使用范围及右公式成员。
     */
    public static void addDimensionNone(Long modelIdLong){
        // The cached model is dropped before it is rebuilt, so the dimensions, views and members
        // read below reflect the current model rather than a stale cache entry.
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper.getInstance();

        // Every change this method makes runs in one required transaction. Any failure marks it
        // for rollback, so the two table updates are applied together or not at all.
        try (TXHandle tx = TX.required()) {
            try {
                //删除缓存中模型的规则数据
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);

                //规则错误信息列表
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);

                //查询模型下状态为1且规则类型不为1的规则
                QFilter qFilter = new QFilter("model", "=", modelIdLong).and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                // Only rules with status 1 whose rule type is not 1 are examined. The same filter
                // is used by checkRuleEnlarge.
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                for(RuleDto ruleDto : ruleDtoList){
                    //获取规则左公式维度成员
                    Map<String,Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    //获取左公式科目成员编码
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    // A rule with no account member on the left side has no dataset to compare
                    // against, so it is skipped.
                    if(CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)){
                        continue;
                    }
                    //获取科目成员
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,
                            leftAccountMemberNumberStringSet.iterator().next());
                    if(leftAccountMember == null){
                        continue;
                    }
                    //获取数据集下的维度
                    List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
                    // These are the dimension numbers of the left side's dataset. They are
                    // compared with each right side's dataset below.
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());

                    //获取规则右公式维度
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    //遍历规则右公式
                    for(Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()){
                        //获取右公式科目
                        Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                        // A right-hand item without an account member has no dataset, so it is
                        // skipped.
                        if(CollectionUtils.isEmpty(accountMemberNumberStringSet)){
                            continue;
                        }
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,
                                accountMemberNumberString);
                        if(accountMember == null){
                            continue;
                        }
                        Long datasetId = accountMember.getDatasetId();
                        //获取数据集下所有视图，维度 编码 -> 视图 id
                        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(datasetId);
                        //获取数据集下的维度
                        List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(datasetId);
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());

                        //获取左右一致的维度编码集合
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(
                                leftDimensionNumberStringSet,rightDimensionNumberStringSet);
                        //获取左边多出的维度编码
                        Collection<String> leftMoreDimensionNumberStringSet =
                                CollectionUtils.subtract(leftDimensionNumberStringSet,intersectionDimensionNumberStringSet);
                        // These dimensions exist in the left dataset but not in the right one. If
                        // the rule does not already restrict them, the use scope is widened with
                        // their None member.
                        if(CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)){
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            for(String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet){
                                // A dimension that already has members chosen on the left needs no
                                // default, so it is skipped.
                                if(CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))){
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                if(dimension == null){
                                    continue;
                                }
                                Long viewId = viewsByDataSet.get(dimension.getNumber());
                                // The default member's number is the dimension short number
                                // followed by "None". Dimensions without such a member are skipped
                                // silently.
                                Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
                                if(member == null){
                                    continue;
                                }
                                FormulaCondition formulaCondition = new FormulaCondition();
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                // The range is ONLY, so the condition selects the None member
                                // itself and not its descendants.
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }

                            // If no None member was found, there is nothing to add to the scope.
                            // This also skips the right-side handling for this entry.
                            if(CollectionUtils.isEmpty(leftFormulaConditionList)){
                                continue;
                            }
                            // The stored use scope is parsed from JSON, and the new conditions are
                            // appended after the existing ones.
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(),
                                    new TypeReference<List<FormulaCondition>>() {});
                            // One pojo is created per right entry, so a rule can produce several.
                            // They are merged by rule id after the loop.
                            RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                            ruleErrorDataPojoList.add(ruleErrorDataPojo);
                            ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                            ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                            formulaConditionList.addAll(leftFormulaConditionList);
                            ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                        }

                        // The right item is matched on the same member key as this right entry.
                        // Without a match there is no stored formula list to extend.
                        RuleRightItemDto rightRuleRightItemDto =LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(),
                                item -> item.getMemberKey().equals(rightEntry.getKey()));
                        if(rightRuleRightItemDto == null){
                            continue;
                        }
                        // These dimensions exist in the right dataset but not in the left one.
                        // Each one the entry leaves unrestricted gets its None member added to the
                        // right formula.
                        Collection<String> rightMoreDimensionNumberStringSet =
                                CollectionUtils.subtract(rightDimensionNumberStringSet,intersectionDimensionNumberStringSet);
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        if(CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)){

                            for(String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet){
                                if(CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))){
                                    continue;
                                }
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                if(dimension == null){
                                    continue;
                                }
                                Long viewId = viewsByDataSet.get(dimension.getNumber());
                                Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
                                if(member == null){
                                    continue;
                                }
                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member,modelCacheHelper));
                            }
                        }

                        // If no None member was collected for the right side, no right-formula
                        // update is recorded for this entry.
                        if(CollectionUtils.isEmpty(rightMoreFormulaMemberList)){
                            continue;
                        }

                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        //构建右公式内容
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                        // The stored formula member list is copied before the new members are
                        // appended, so the RuleDto's own list is left unchanged.
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        if(CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)){
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        // The key is the right entry's member key. It becomes fmemberkey in the
                        // update of t_eb_bizruleformulaacc.
                        formulaMemberListMap.put(rightEntry.getKey(),finalRightMoreFormulaMemberList);
                    }
                }

                // If no rule needs changes, the method returns without issuing any update.
                if(CollectionUtils.isEmpty(ruleErrorDataPojoList)){
                    return;
                }

                // Pojos are merged per rule id and the first pojo for each id is kept. A
                // LinkedHashMap keeps rules in their discovery order.
                Map<Long,RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                for(RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList){
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(),
                            k-> ruleErrorDataPojo);
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    if(leafFeature != null){
                        itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    }

                    // For the use scope, a later non-empty list replaces the earlier one instead
                    // of being merged with it.
                    if(CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())){
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }

                    // Right-formula maps are merged by member key. A later entry with the same key
                    // replaces the earlier one.
                    if(MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())){
                        Map<String,List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if(formulaMemberListMap == null){
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        }else{
                            itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                        }
                    }
                }

                //更新表：bizruleset -> fusescope  ,bizruleformulaacc -> fdimenstionjsonfix
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                // Both batches use the "epm" route, and each parameter array must follow its SQL
                // placeholder order.
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                for(RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()){
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    //更新使用范围
                    if(CollectionUtils.isNotEmpty(formulaConditionList)){
                        // The parameters are the scope JSON and then the rule id, matching
                        // fusescope=? and fid=?.
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList),
                                ruleIdLong));
                    }

                    //更新右公式
                    Map<String,List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if(MapUtils.isNotEmpty(formulaMemberListMap)){
                        for(Map.Entry<String,List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()){
                            // The parameters are the formula JSON, the rule id and the member key,
                            // matching the three placeholders in order.
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(
                                    formulaMemberListMapEntry.getValue()),ruleIdLong,formulaMemberListMapEntry.getKey()));
                        }
                    }
                }
                // Both batches are executed in one call inside the transaction opened above.
                DbUtils.executeBatch(usescopeDbBatchPojo,bizruleformulaaccDbBatchPojo);

            } catch (Exception e) {
                // The error is logged and the transaction marked for rollback before rethrowing,
                // so no partial update is committed. The caller receives an
                // IllegalArgumentException that wraps the cause.
                log.error(e);
                //回滚事务
                tx.markRollback();
                //抛出异常
                throw new IllegalArgumentException(e);
            }

        }
    }

    /**
     * 校验规则是否有数据放大
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        // The same rule filter as addDimensionNone is used, so both methods look at the same set
        // of rules.
        QFilter qFilter = new QFilter("model","=",modelId).and( new QFilter("status", "=", "1"))
                .and(new QFilter("ruletype", "!=", "1"));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter,false,null);
        // With no matching rules, the method returns without showing any notification.
        if(CollectionUtils.isEmpty(ruleDtoList)){
            return;
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        // Messages are grouped by the rule's dataset id, and one alert section is shown per
        // dataset.
        Map<Long, List<String>> datasetPartErrorMsgMap = new HashMap<>();
        for (RuleDto ruleDto : ruleDtoList) {
            IExpress expr;
            try {
                String formulaString = ruleDto.getFormulaString();
                Parse2RPN parse2RPN = new Parse2RPN(formulaString);
                parse2RPN.parse();
                expr = parse2RPN.getExpr();
            }catch (Exception e){
                // One rule that cannot be parsed ends the whole check. Messages already collected
                // for other rules are not shown.
                formView.showErrorNotification("parse rule ["+ ruleDto.getNumber() +"] error,please check the rule.");
                return;
            }

            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(),null,next);
            // The dimensions of the left account member's dataset are the ones the evaluator
            // checks against the right-hand formula.
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());

            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());
            //需要使用的维度
            Set<String> dimNumbers = dimensionMap.keySet();
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
            Set<String> notDims;
            try {
                // The parsed rule is expected to be a binary expression, and only its right-hand
                // side is checked. A cast or evaluation failure becomes a localized business
                // exception.
                BinaryExpr binaryExpr = (BinaryExpr) expr;
                notDims = binaryExpr.getRight().checkRuleEnlarge(evaluator);
            }catch (Exception e) {
                log.error("checkRuleEnlargeError:",e);
                throw new KDBizException(ResManager.loadKDString("校验规则放大倍数出错，请联系管理员。","RuleUtils_3",
                        "epm-eb-formplugin",new Object[0]));
            }

            // notDims holds the dimensions through which the right side enlarges the data. The
            // enlargement factor is the product of a count for each such dimension.
            if (CollectionUtils.isNotEmpty(notDims)) {
                // BigInteger keeps the product from overflowing. For example, a dimension with 3
                // members selected on the left and one absent from the left with a detail range of
                // 5 give a factor of 3 × 5 = 15.
                BigInteger sum = BigInteger.ONE;
                for (String notDim: notDims) {
                    Set<String> selectMembers = leftMembers.get(notDim);
                    // A dimension not named on the left contributes its detail range from
                    // getDetailRange. A named dimension contributes the number of members
                    // selected.
                    if (selectMembers == null) {
                        int detailRange = getDetailRange(modelCache, viewMap, notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                    } else {
                        sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                    }
                }

                // Dimension names are collected into a set for the message, so their order in the
                // text is not fixed.
                Set<String> notDimNames = notDims.stream().map(dim -> modelCache.getDimension(dim).getName()).collect(Collectors.toSet());
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(),
                        v -> new LinkedList<>());
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为%2，放大倍数为%3倍。","RuleErrorInfo_27",
                        "epm-eb-formplugin",ruleDto.getNumber(),notDimNames,sum));
            }

        }
        // A success notification is shown only when every rule parsed and none enlarged data.
        if(MapUtils.isEmpty(datasetPartErrorMsgMap)){
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则。", "RuleErrorInfo_28",
                    "epm-eb-formplugin",new Object[0]));
            return;
        }
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        List<String> errorMessageStringList = Lists.newLinkedList();
        for(Map.Entry<Long,List<String>> entry : datasetPartErrorMsgMap.entrySet()){
            Long datasetId = entry.getKey();
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下","RuleErrorInfo_34","epm-eb-formplugin",dataSet.getName()));
            List<String> errMsg = entry.getValue();
            errorMessageStringList.addAll(errMsg);
            // A blank line separates the message groups of different datasets in the alert.
            errorMessageStringList.add(" ");
        }
        dynamicAlertPojo.setMessageString(String.join("\n",errorMessageStringList));
        // The alert uses the "know" operation type, so it offers an acknowledgement only.
        dynamicAlertPojo.setOperationTypeString("know");
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("校验规则放大倍数","RuleErrorInfo_92","epm-eb-formplugin",new Object[0]));
        DynamicAlertUtils.openDynamicAlert(formView,dynamicAlertPojo);
    }

}
