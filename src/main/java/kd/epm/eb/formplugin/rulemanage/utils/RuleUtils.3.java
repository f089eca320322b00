package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleUtils {

    private static final Log log = EpmLogFactory.getLog(RuleUtils.class);
    /**
     * 修复错误数据
     * 集合对比写数据
     */
    public static void fixErrorData(Long modelIdLong) {
        // Drop the cached model first so the helper built on the next line reflects the current
        // database state, not a stale copy.
        ModelCacheContext.removeModel(modelIdLong);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper.getInstance();
        // Both repair phases share this transaction. Any exception marks it for rollback and is
        // rethrown, and the finally block always closes it, including on the early return when
        // nothing needs fixing.
        TXHandle tx = TX.required();
        try{
            //1.修复业务模型错误数据
            LambdaUtils.run(() -> {

                // Phase 1 repairs rule sets whose business-model column is blank. It reads only
                // the id and that column for every rule set of the model.
                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                        .field("fid", "fbizmodels")
                        .whereEqual("fmodel",modelIdLong)
                        .toRowList();

                if(CollectionUtils.isEmpty(ebBizrulesetList)){
                    return;
                }
                // A row counts as broken only when the business-model text is exactly empty or a
                // single space. Any other value, even other whitespace, is left untouched.
                ArrayList<String> stringArrayList = Lists.newArrayList(new String[] { "", " " });
                ebBizrulesetList = ebBizrulesetList.stream()
                        .filter(item -> stringArrayList.contains(item.getBizmodelsString()))
                        .collect(Collectors.toList());
                if(CollectionUtils.isEmpty(ebBizrulesetList)){
                    return;
                }
                List<Long> ruleIdLongList = ebBizrulesetList.stream()
                        .map(item -> item.getIdLong())
                        .collect(Collectors.toList());

                DbBatchPojo dbBatchPojo =  new DbBatchPojo();
                dbBatchPojo.setDbRoute(DBRoute.of("epm"));
                dbBatchPojo.setSqlString("update t_eb_bizruleset set fbizmodels=? where fid=?");
                dbBatchPojo.setParamArrayList(new ArrayList<>(16));
                // Rules are resolved one at a time, so a failure on one rule is logged and skipped
                // without stopping the rest of the batch.
                for (Long ruleIdLong1 : ruleIdLongList) {
                    try {
                        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLong1));
                        // A rule with no management row gets no update and keeps its blank value.
                        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                            continue;
                        }
                        dbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(ObjUtils.getString(getDatesetIdLong(modelIdLong,ruleManageRowPojoList.get(0))),ruleIdLong1));
                    }catch (Throwable throwable){
                        log.error(throwable);
                    }
                }
                // Skip the batch call when no rule produced a value, for example when every lookup
                // failed.
                if(CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())){
                    return;
                }
                DbUtils.executeBatch(dbBatchPojo);
            });
            //清除缓存
            RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
            //2.修复规则数据
            //1.最后多维度汇总指标
            //2.左边维度比右侧少
            List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
            // Phase 2 covers only rules of this model whose status is "1" and whose rule type is
            // not "1".
            QFilter qFilter = new QFilter("model", "=", modelIdLong)
                    .and(new QFilter("status", "=", "1"))
                    .and(new QFilter("ruletype", "!=", "1"));
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true,null);
            for (RuleDto ruleDto : ruleDtoList) {
                Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                // This expects every listed rule to have at least one left-side Metric member. An
                // absent or empty set would throw here and roll back the whole repair. Only the
                // first member of the set is checked.
                Member leftMetricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, leftMemberNumberStringMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
                // A left metric that aggregates must run on leaf cells. Any other leaf feature is
                // queued to be rewritten as LEAF.
                if(leftMetricMember != null
                        && leftMetricMember.hasAgg()
                        && LeafFeature.LEAF != ruleDto.getNewLeafFeature()){
                    RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                    ruleErrorDataPojoList.add(ruleErrorDataPojo);

                    ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                    ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                    ruleErrorDataPojo.setLeafFeature(LeafFeature.LEAF);
                }
                Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                if(CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)){
                    continue;
                }
                // The dataset on the left is taken from the first left Account member. Rules
                // without an Account member, or with one missing from the cache, skip all
                // dimension repairs.
                Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountMemberNumberStringSet.iterator().next());
                if(leftAccountMember == null){
                    continue;
                }
                List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
                Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(Dimension::getNumber)
                        .collect(Collectors.toSet());
                Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                // Each right-side formula item is compared with the left side using the dataset of
                // its own first Account member.
                for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                    Set<String> accountMemberNumberStringSet = rightEntry.getValue().get(SysDimensionEnum.Account.getNumber());
                    if(CollectionUtils.isEmpty(accountMemberNumberStringSet)){
                        continue;
                    }
                    String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
                    if(accountMember == null){
                        continue;
                    }
                    Long datasetId = accountMember.getDatasetId();
                    Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(datasetId);
                    List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(datasetId);
                    Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(Dimension::getNumber)
                            .collect(Collectors.toSet());
                    Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                    // These dimensions exist in the left dataset but not in this right item's
                    // dataset. Such a dimension must be pinned on the left to its "None" member,
                    // unless the rule already lists members for it.
                    Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                    //处理左侧维度比右侧多问题
                    if(CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)){
                        List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                        for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                            if(CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))){
                                continue;
                            }
                            Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                            if(dimension == null){
                                continue;
                            }
                            Long viewId = viewsByDataSet.get(dimension.getNumber());
                            // The placeholder member number is the dimension short number followed
                            // by "None". For short number "X" that is "XNone", looked up in the
                            // view the right dataset assigns to that dimension. If no such member
                            // exists, the dimension is skipped.
                            Member member = dimension.getMember(viewId, dimension.getShortNumber() +"None");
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
                            // The placeholder is used by itself, so the range is ONLY, which takes
                            // no descendants.
                            memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                        }
                        // When nothing was added on the left, this continue also skips the
                        // right-side check below for the current item.
                        if(CollectionUtils.isEmpty(leftFormulaConditionList)){
                            continue;
                        }
                        // New conditions are appended to the rule's existing use scope, so scope
                        // conditions already stored are kept.
                        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {});
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);

                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        formulaConditionList.addAll(leftFormulaConditionList);
                        ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                    }

                    //处理右侧公式维度比左侧多问题
                    RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                    if(rightRuleRightItemDto == null){
                        continue;
                    }
                    //期间维度上下文删除处理
                    List<FormulaMemberDto> withoutBudgetPeriodFormulaMemberDtoList = rightRuleRightItemDto.getFormulaMemberList()
                            .stream()
                            .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getDimNumber()))
                            .collect(Collectors.toList());
                    Integer integer = ruleDto.getOffsetMap().get(rightEntry.getKey());

                    // These dimensions exist in the right dataset but not in the left. Each one
                    // not already listed in this right entry gets its "None" member added to the
                    // formula.
                    Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                    List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                    if(CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)){
                        for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                            if(CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))){
                                continue;
                            }
                            Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                            if(dimension == null){
                                continue;
                            }
                            Long viewId = viewsByDataSet.get(dimension.getNumber());
                            Member member = dimension.getMember(viewId, dimension.getShortNumber() +"None");
                            if(member == null){
                                continue;
                            }
                            rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member,modelCacheHelper));
                        }
                    }
                    // True only when at least one BudgetPeriod member was filtered out and an
                    // offset exists for this member key.
                    boolean budgetPeriodBoolean = rightRuleRightItemDto.getFormulaMemberList().size() > withoutBudgetPeriodFormulaMemberDtoList.size() && integer != null;
                    if (budgetPeriodBoolean || CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) {
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);

                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());

                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);

                        List<FormulaMemberDto> finalRightMoreFormulaMemberList;
                        // The start list is the formula without period members when they must be
                        // removed, otherwise the full formula. The added "None" members are
                        // appended after it.
                        if(budgetPeriodBoolean){
                            finalRightMoreFormulaMemberList = new ArrayList<>(withoutBudgetPeriodFormulaMemberDtoList);
                        }else{
                            finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        }

                        if(CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)){
                            finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        }
                        // Results are keyed by member key, so each right item is stored as one row
                        // in the formula account table.
                        formulaMemberListMap.put(rightEntry.getKey(),finalRightMoreFormulaMemberList);
                    }
                }
            }
            if(CollectionUtils.isEmpty(ruleErrorDataPojoList)){
                return;
            }

            // A rule can yield several partial results, one for its leaf feature and one per right
            // item. They are merged by rule id in encounter order, and the first result becomes
            // the holder.
            Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
            for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(
                        ruleErrorDataPojo.getRuleIdLong(),
                        k -> ruleErrorDataPojo
                );
                LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                if(leafFeature != null){
                    itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                }

                // Later formula-condition lists replace earlier ones for the same rule rather than
                // being combined.
                if(CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())){
                    itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                }

                if(MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                    if (formulaMemberListMap == null) {
                        itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                    }else{
                        // Member-key maps are merged. A repeated key keeps the last list.
                        itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                    }
                }
            }

            // Each kind of fix goes to its own column: execute range for the leaf feature, use
            // scope for the left conditions, and the fixed-dimension JSON per rule and member key.
            // A rule appears only in the batches it needs.
            DbBatchPojo executerangeDbBatchPojo = new DbBatchPojo();
            executerangeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
            executerangeDbBatchPojo.setSqlString("update t_eb_bizruleset set fexecuterange=? where fid=?");
            executerangeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

            DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
            usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
            usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
            usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));

            DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
            bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
            bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
            bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));

            for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                if(leafFeature != null){
                    // The leaf feature is stored by its number, not by the enum name.
                    executerangeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(leafFeature.getNumber(),ruleIdLong));
                }

                List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                if(CollectionUtils.isNotEmpty(formulaConditionList)){
                    usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList),ruleIdLong));
                }

                Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                if(!MapUtils.isEmpty(formulaMemberListMap)){
                    for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                        bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()),ruleIdLong,formulaMemberListMapEntry.getKey()));
                    }
                }
            }
            // All three batches run inside the same transaction as phase 1, so either every
            // rewrite is committed or none is.
            DbUtils.executeBatch(executerangeDbBatchPojo,usescopeDbBatchPojo,bizruleformulaaccDbBatchPojo);
        }catch (Exception e){
            log.error(e);
            tx.markRollback();
            throw e;
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }


}
