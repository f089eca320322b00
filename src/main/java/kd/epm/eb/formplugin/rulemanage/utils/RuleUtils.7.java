package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    private static final Log log = EpmLogFactory.getLog(RuleUtils.class);


    /**
     * 规则左等式必须为成员类型。
     * <p>
     * 成员维度不为总账科目时，适用范围中的总账科目成员必须属于同一数据集，否则报错。
     */
    public static void checkLeftAccountMember(RuleManageRowPojo ruleManageRowPojo) {
        // Row label used in error messages: the row number when it is positive, otherwise the rule
        // number, otherwise empty.
        String messageString = LambdaUtils.get(() -> {
            if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
                return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger());
            }
            if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
                return ruleManageRowPojo.getNumberString();
            }
            return "";
        });

        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("请填写%1规则。", "RuleManagePlugin3_21", "epm-eb-formplugin", messageString));
        }

        // The first formula entry is taken as the left-hand side of the rule.
        if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("%1规则左等式不为成员类型，请检查。", "RuleManagePlugin3_62", "epm-eb-formplugin", messageString));

        }
        // The dataset check applies only when the rule's own dimension is not Account and its
        // range lists Account members.
        LambdaUtils.run(() -> {
            // 维度为总账科目
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }

            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            //总账科目成员所在数据集
            Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
                    .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, item.getNumberString()).getDatasetId()).collect(Collectors.toSet());


            // Also fails if the listed members span several datasets. The member lookup is assumed
            // to succeed for each range member number.
            if (dataSetIdLongSet.size() != 1) {
                throw new KDBizException(ResManager.loadResFormat("请检查规则“%1”适用范围中的所有科目成员是否属于同一数据集。",
                        "RuleManagePlugin3_40", "epm-eb-formplugin", messageString));
            }

        });

    }

    /**
     * 检查规则左等式的成员范围是否与其他规则重复
     *
     * @param ruleDtoList 规则列表
     */
    public static void checkScopeOfApplicationOverlap(final List<RuleDto> ruleDtoList, Collection<Long> modRuleIds) {
        List<RuleDto> modDtoList = ruleDtoList;
        if (CollectionUtils.isNotEmpty(modRuleIds)) {
            modDtoList =
                    ruleDtoList.stream().filter(e -> modRuleIds.contains(e.getId())).collect(Collectors.toList());
        }
        // 4个一组
        List<List<RuleDto>> pageList = Lists.partition(modDtoList, 4);
        for (List<RuleDto> sub : pageList) {
            // Futures report nothing because every exception inside a task is caught and collected
            // here; the set is concurrent because up to four tasks add to it at once.
            ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet(16);
            // 多线程校验
            List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(sub.size());
            for (RuleDto ruleDto : sub) {
                Future<Void> future = EpmThreadPools.CommPools.submit(() -> {
                    // Set inside the worker thread because thread-local state from the calling
                    // thread is not carried into the pool.
                    EpmThreadLocalUtils.setDimNoCheckVersion(ruleDto.getModelId());
                    try {
                        Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();

                        if (MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)) {
                            return null;
                        }

                        // 当前规则的左等式
                        Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
                        // Each modified rule is compared against the full list, not just the
                        // modified subset, so an edit is checked against unchanged rules too. A
                        // pair of modified rules is compared twice, once from each side.
                        for (RuleDto previousRuleDto : ruleDtoList) {
                            if (ruleDto.getId().equals(previousRuleDto.getId())) {
                                continue;
                            }
                            // 叶子规则与非叶子规则之间跳过校验
                            if ((kd.epm.eb.algo.olap.LeafFeature.LEAF == ruleDto.getLeafFeature() && kd.epm.eb.algo.olap.LeafFeature.NOTLEAF == previousRuleDto.getLeafFeature()) ||
                                    (kd.epm.eb.algo.olap.LeafFeature.LEAF == previousRuleDto.getLeafFeature() && kd.epm.eb.algo.olap.LeafFeature.NOTLEAF == ruleDto.getLeafFeature())) {
                                continue;
                            }

                            Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();

                            if (MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
                                continue;
                            }

                            // 取维度交集
                            Collection<String> ruleAuditPojoNumberStringIntersectionSet = ruleAuditPojoNumberStringSet.stream()
                                    .filter(previousLeftDimensionAndMemberSetNumberStringMap.keySet()::contains)
                                    .collect(Collectors.toSet());

                            if (CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)) {
                                continue;
                            }

                            boolean existEmptyMemberNumberStringIntersectionSet = false;
                            // 维度交集不为空，判断成员的交集是否都不为空的
                            for (String ruleAuditPojoNumberString : ruleAuditPojoNumberStringIntersectionSet) {
                                Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                                Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                                // A dimension where either side has no members cannot prove the
                                // rules are disjoint, so it is skipped. If every shared dimension
                                // is empty on one side, the rules count as overlapping.
                                if (CollectionUtils.isEmpty(memberNumberStringSet) || CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                                    continue;
                                }

                                // One shared dimension whose member sets are disjoint is enough to
                                // separate the two rules. For example, A={1,2} and B={3} on
                                // dimension Entity means no overlap, whatever other dimensions
                                // share.
                                if (memberNumberStringSet.stream().noneMatch(previousMemberNumberStringSet::contains)) {
                                    existEmptyMemberNumberStringIntersectionSet = true;
                                    break;
                                }
                            }

                            // 存在交集的情况下，都不存在空的交集
                            if (!existEmptyMemberNumberStringIntersectionSet) {
                                throw new KDBizException(ResManager.loadResFormat("请检查%1与%2规则的适用范围是否重复。",
                                        "RuleErrorInfo_32", "epm-eb-formplugin", ruleDto.getNumber(), previousRuleDto.getNumber()));
                            }
                        }
                    } catch (Exception e) {
                        // The exception is swallowed here and its message kept; the batch then
                        // fails once with all messages joined, in no fixed order.
                        log.error("业务规则处理后继出错", e);
                        errorMsg.add(e.getMessage() + "");
                    }
                    return null;
                });
                futures.add(future);
            }
            for (Future<Void> future : futures) {
                // Waits for the whole batch. A failure here means the task itself could not run,
                // since in-task errors never escape the lambda.
                try {
                    future.get();
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。",
                            "RuleGraphService_41", "epm-eb-business", new Object[0]));
                }
            }

            if (errorMsg.isEmpty()) {
                continue;
            }

            StringBuilder msgString = new StringBuilder();
            for (String msg : errorMsg) {
                msgString.append(msg);
            }
            throw new KDBizException(msgString.toString());
        }
    }

    /**
     * 深克隆对象，默认值:
     * id=新生成的id
     * number=null
     * isenable=false
     * savedFlag=false
     * 公式及子公式的uuid重新生成
     */
    public static RuleManageRowPojo getDeepCloneRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        // Copied through JSON, so the clone shares no objects with the source and the fields below
        // can be reset safely.
        RuleManageRowPojo deepCloneRuleManageRowPojo = JsonUtils.deepClone(ruleManageRowPojo);

        /* id值 */
        deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));

        /* 是否为只读 */
        deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);

        /* 激活状态 */
        deepCloneRuleManageRowPojo.setEnableBoolean(false);

        /* 规则编号 */
        deepCloneRuleManageRowPojo.setNumberString(null);

        /* 保存标志 */
        deepCloneRuleManageRowPojo.setSavedInDbBoolean(false);

        /* 类型 */
        deepCloneRuleManageRowPojo.setTypeString(null);

        // 公式uuid（必填） uuidString
        List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
        // Every formula and first-level sub-formula gets a new uuid, so references are not shared
        // with the source. Deeper nesting levels are left unchanged.
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            for (FormulaPojo formulaPojo : formulaPojoList) {
                formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                    continue;
                }
                for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                    subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                }
            }
        }


        return deepCloneRuleManageRowPojo;
    }

    /**
     * 在字符串的末尾拼接.edit获取，如果为空，则返回空
     */
    public static String addEditSuffixString(String numberString) {
        // Blank input, including whitespace-only, gives null rather than ".edit".
        if (StringUtils.isBlank(numberString)) {
            return null;
        }
        return numberString + ".edit";
    }


    public static List<EbBizruleset> getEditGroupEbBizrulesetList(List<Long> ruleIdLongList) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus")
                .whereIn("fid", ruleIdLongList)
                .toRowList();
        // Fails only when none of the ids exist; ids that are partly missing are silently dropped.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则“%1”不存在。",
                    "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongList)));
        }


        LambdaUtils.run(() -> {
            Set<String> numberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        // Maps each rule number to its paired name: "R1.edit" gives "R1" and "R1"
                        // gives "R1.edit", so the query finds the other half of each edit pair.
                        if (item.getNumberString().endsWith(".edit")) {
                            return item.getNumberString().substring(0, item.getNumberString().length() - ".edit".length());
                        }
                        return addEditSuffixString(item.getNumberString());
                    })
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(numberStringSet)) {
                return;
            }

            // The model and control range are taken from the first row only, so all given rules
            // are assumed to share them.
            EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", ebBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", ebBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", numberStringSet)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return;
            }

            // The returned list may hold both halves of a pair, and a rule twice if both its ids
            // were passed in.
            ebBizrulesetList.addAll(extraEbBizrulesetList);

        });

        return ebBizrulesetList;
    }

    /**
     * 删除规则，并同步更新子模型数据
     */
    public static void deleteRule(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        if (CollectionUtils.isEmpty(needDeleteRuleIdLongSet)) {
            return;
        }
        // Sub-model sync signs must be updated before deletion, while the rule ids can still be
        // resolved to sub-model data.
        mainSubUpdateSign(modelIdLong, needDeleteRuleIdLongSet);
        deleteRule(needDeleteRuleIdLongSet);
    }

    /**
     * Dependent rows are deleted before the rule set itself, then member references of both rule
     * and rule-list type are removed. This overload does not update sub-models.
     */
    public static void deleteRule(Set<Long> needDeleteRuleIdLongSet) {
        DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(
                new QFilter[]{new QFilter("ruleid", "in", needDeleteRuleIdLongSet)}));
        DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(
                new QFilter[]{new QFilter("ruleid", "in", needDeleteRuleIdLongSet)}));
        DeleteServiceHelper.delete("eb_bizruleset", CollUtils.getArray(
                new QFilter[]{new QFilter("id", "in", needDeleteRuleIdLongSet)}));
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRuleList.getType(), needDeleteRuleIdLongSet});
        log.info("Delete rule:" + JsonUtils.getJsonString(needDeleteRuleIdLongSet));
    }

    /**
     * 主模型删除规则时，更新子模型中对应数据的同步标记
     */
    public static void mainSubUpdateSign(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        if (modelIdLong == null || CollectionUtils.isEmpty(needDeleteRuleIdLongSet)) {
            return;
        }
        Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelIdLong);
        if (CollectionUtils.isEmpty(allSubIds)) {
            return;
        }
        // Only rules actually copied into sub-models are updated; if none were, nothing changes.
        Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance().getDataIdsByIds("eb_bizruleset", needDeleteRuleIdLongSet, allSubIds);
        if (CollectionUtils.isEmpty(allSubDataIds)) {
            return;
        }
        // Marks the matching sub-model rule data with sign "2".
        BgmdMainSubControlHelper.getInstance().updateSubSign("eb_bizruleset", "2", allSubDataIds);
    }

}
