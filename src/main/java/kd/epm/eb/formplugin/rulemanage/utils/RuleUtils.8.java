package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    private static final Log log = EpmLogFactory.getLog(RuleUtils.class);

    public static List<RuleReleaseChangePojo> release(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(
                ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin", new Object[0]));
        }
        // The model and control range of the first requested rule scope every later query and the
        // whole release, so all requested rules are expected to share them.
        EbBizruleset firstEbBizruleset =
                OrmBuilder.clazz(EbBizruleset.class).field("fmodel", "fbizctrlrangeid").whereEqual("fid", ruleIdLongCollection.iterator().next())
                        .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(
                ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin", new Object[0]));
        }
        // key:发布前规则id value:规则发布前后的变动
        Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = new HashMap<>(16);
        // 待发布的规则行
        List<EbBizruleset> ebBizrulesetList =
                OrmBuilder.clazz(EbBizruleset.class).field("fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus", "frulebatch")
                        .whereIn("fid", ruleIdLongCollection).toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(
                ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin", new Object[0]));
        }
        // 待发布的规则行明细
        List<Long> _ruleIdLongCollection = Lists.newArrayList(ruleIdLongCollection);
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(_ruleIdLongCollection);
        if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
            Map<Long, RuleManageRowPojo> ruleManageRowPojoMap =
                    ruleManageRowPojoList.stream().collect(Collectors.toMap(e -> IDUtils.toLong(e.getIdString()), v -> v, (v1, v2) -> v1));

            List<RuleManageRowPojo> _ruleManageRowPojoList = new ArrayList<>(16);
            // This rebuilds the detail list in the caller's id order. Ids with no detail row are
            // dropped, and if an id appears twice, toMap above keeps the first row.
            for (Long ruleId : _ruleIdLongCollection) {
                RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoMap.get(ruleId);
                if (ruleManageRowPojo == null) {
                    continue;
                }
                _ruleManageRowPojoList.add(ruleManageRowPojo);
            }
            ruleManageRowPojoList = _ruleManageRowPojoList;
        }
        ModelPojo modelPojo = new ModelPojo();

        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        checkAndReorganize(null, modelPojo);

        LambdaUtils.run(() -> {
            String mutexMessageString = getMutexMessageString(_ruleIdLongCollection);
            if (StringUtils.isNotBlank(mutexMessageString)) {
                throw new KDBizException(mutexMessageString);
            }
        });
        // 存在同组规则
        List<List<EbBizruleset>> groupEbBizrulesetList =
                ebBizrulesetList.stream().collect(Collectors.groupingBy(item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit")))
                        .values().stream().filter(item -> item.size() > 1).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(groupEbBizrulesetList)) {
            String messageString = groupEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> itemEbBizrulesetList.stream().map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中，%1是同组规则。",
                "DynamicEntryEntityUtils_8", "epm-eb-formplugin", new Object[] { messageString }));
        }
        // 存在状态为已发布的规则
        List<EbBizruleset> enableEbBizrulesetList =
                ebBizrulesetList.stream().filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                        .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
            String contentString = enableEbBizrulesetList.stream().map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中“%1”是已发布状态。", "DynamicEntryEntityUtils_9",
                "epm-eb-formplugin", new Object[] { contentString }));
        }
        // 存在重复的规则编码
        List<EbBizruleset> repetitiveEbBizrulesetList =
                OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber").whereEqual("fmodel", firstEbBizruleset.getModelLong())
                        .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                        .whereIn("fnumber", ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet()))
                        .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet())).toRowList();

        if (CollectionUtils.isNotEmpty(repetitiveEbBizrulesetList)) {
            String contentString = repetitiveEbBizrulesetList.stream().map(itemEbBizrulesetList -> repetitiveEbBizrulesetList.stream()
                    .map(EbBizruleset::getNumberString).collect(Collectors.joining(",", "[", "]"))).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("同一体系的同一业务模型下存在相同编码的规则：%1。",
                "RuleReleasePlugin_19", "epm-eb-formplugin", new Object[] { contentString }));
        }
        // 需要删除的具备相同.edit编码的规则
        Set<Long> _needDeleteRuleIdLongSet = new HashSet<>(ebBizrulesetList.size());
        List<EbBizruleset> needDeleteEbBizrulesetList =
                LambdaUtils.get(() -> {
                    // This maps each requested number to its counterpart. For example, "A.edit"
                    // maps to "A", and "A" maps to addEditSuffixString("A"). The counterparts,
                    // together with the requested numbers themselves, are the rows replaced by
                    // this release.
                    Set<String> needDeleteRuleNumberStringSet = ebBizrulesetList.stream()
                            .map(item -> {
                                if (item.getNumberString().endsWith(".edit")) {
                                    return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                                }
                                return addEditSuffixString(item.getNumberString());
                            })
                            .collect(Collectors.toSet());
                    if (CollectionUtils.isEmpty(needDeleteRuleNumberStringSet)) {
                        return new ArrayList<>(0);
                    }
                    List<EbBizruleset> _needDeleteEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber")
                            .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                            .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                            .whereIn("fnumber", Sets.union(needDeleteRuleNumberStringSet, ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet())))
                            .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                            .toRowList();
                    if (CollectionUtils.isEmpty(_needDeleteEbBizrulesetList)) {
                        return new ArrayList<>(0);
                    }
                    // These ids are collected outside the lambda so the transaction below can
                    // delete them before the released rows are renamed, which keeps numbers and
                    // ids free.
                    _needDeleteRuleIdLongSet.addAll(_needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
                    return _needDeleteEbBizrulesetList;
                });

        DbUtils.txHandle(() -> {
            log.info("Delete rule:" + JsonUtils.getJsonString(_needDeleteRuleIdLongSet));
            // The counterpart rows are deleted first. The renames and the id swap further down
            // depend on those numbers and ids no longer being taken.
            RuleUtils.deleteRule(firstEbBizruleset.getModelLong(), _needDeleteRuleIdLongSet);
            // key:原始编码 value:需要删除的规则
            Map<String, EbBizruleset> ebBizrulesetMap =
                    needDeleteEbBizrulesetList.stream().filter(item -> !item.getNumberString().endsWith(".edit"))
                            .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
            List<RuleDto> prepareRules = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), false, ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toList()));
            // A prepared ".edit" rule takes the id of the original it replaces. The overlap check
            // and the successor graph then treat it as the same rule instead of a new one.
            for (RuleDto prepareRule : prepareRules) {
                String ruleNumber = prepareRule.getNumber();
                if (ruleNumber.endsWith(".edit")) {
                    EbBizruleset originEbBizruleset = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ruleNumber, ".edit"));
                    if (originEbBizruleset != null) {
                        prepareRule.setId(originEbBizruleset.getIdLong());
                    }
                }
            }
            prepareRules.forEach(x -> x.setStatus(true));
            // This list holds the already published rules plus the prepared ones marked as
            // enabled, so the scope check sees the rule set as it will be after release.
            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), true, null);
            ruleDtoList.addAll(prepareRules);
            // 校验适用范围是否重叠
            checkScopeOfApplicationOverlap(ruleDtoList, ruleIdLongCollection);

            // 获取后继图
            Set<Long> affectedRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
            // The deleted originals are added to the affected ids so the graph also updates the
            // nodes that depended on them.
            if (CollectionUtils.isNotEmpty(needDeleteEbBizrulesetList)) {
                affectedRuleIdLongSet.addAll(needDeleteEbBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet()));
            }
            List<GraphNode> graphNodes = RuleGraphService.getInstance().getGraphNodes(firstEbBizruleset.getBizctrlrangeidLong(), ruleDtoList,
                    affectedRuleIdLongSet, firstEbBizruleset.getModelLong());

            LambdaUtils.run(() -> {
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    RuleReleaseChangePojo ruleReleaseChangePojo = new RuleReleaseChangePojo();
                    ruleReleaseChangePojo.setInputRuleIdLong(ebBizruleset.getIdLong());
                    ruleReleaseChangePojo.setInputRuleNumberString(ebBizruleset.getNumberString());
                    ruleReleaseChangePojo.setOutputRuleIdLong(ebBizruleset.getIdLong());
                    ruleReleaseChangePojoMap.put(ruleReleaseChangePojo.getInputRuleIdLong(), ruleReleaseChangePojo);
                    // Each released row becomes enabled and drops its ".edit" suffix. For example,
                    // "A.edit" becomes "A", the number freed by the delete above.
                    OrmBuilder.clazz(EbBizruleset.class).setSqlString("fstatus=?,fnumber=?")
                            .param(Lists.newArrayList(EbBizrulesetStatusEnum.ENABLE.getDbStatusString(),
                                    StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit")))
                            .whereEqual("fid", ebBizruleset.getIdLong())
                            .update();
                }

                // When no row was replaced, there are no ids to redirect, so the successors are
                // saved straight away.
                if (CollectionUtils.isEmpty(needDeleteEbBizrulesetList)) {
                    RuleGraphService.getInstance().saveSuccessors(firstEbBizruleset.getBizctrlrangeidLong(), graphNodes);
                    return;
                }
                // 将编辑版规则以及其关联的公式、自定义函数指向原始规则的id
                List<EbBizruleset> editEbBizrulesetList = ebBizrulesetList.stream().filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                    return;
                }
                for (EbBizruleset ebBizruleset : editEbBizrulesetList) {
                    EbBizruleset originEbBizruleset = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(),
                            ".edit"));
                    if (originEbBizruleset == null) {
                        continue;
                    }
                    // This entry always exists, because the loop above puts one for every
                    // requested row.
                    RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ebBizruleset.getIdLong());
                    ruleReleaseChangePojo.setOutputRuleIdLong(originEbBizruleset.getIdLong());

                    // 规则的ID替换为目标规则的ID
                    OrmBuilder.clazz(EbBizruleset.class).setColumnString("fid").param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fid", ebBizruleset.getIdLong()).update();
                    // 公式的规则ID替换为目标规则的ID
                    OrmBuilder.clazz(EbBizruleformulaacc.class).setColumnString("fruleid")
                            .param(Lists.newArrayList(originEbBizruleset.getIdLong())).whereEqual("fruleid", ebBizruleset.getIdLong())
                            .update();
                    // 自定义函数的规则ID替换为目标规则的ID
                    OrmBuilder.clazz(EbRulefunction.class).setColumnString("fruleid").param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fruleid", ebBizruleset.getIdLong()).update();
                    // 对原始编码规则上的成员进行引用
                    List<RuleManageRowPojo> originRuleManageRowPojoList =
                            RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(originEbBizruleset.getIdLong()));
                    List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(originRuleManageRowPojoList);
                    if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                        continue;
                    }
                    QuoteSave.get().save(memberQuoteDaoList);
                }
                // The successors are saved only after every id swap, so the graph is stored
                // against the final ids.
                RuleGraphService.getInstance().saveSuccessors(firstEbBizruleset.getBizctrlrangeidLong(), graphNodes);
                // 需要删除成员引用的规则
                Set<Long> needDeleteRuleIdLongSet = editEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
                RuleUtils.mainSubUpdateSign(firstEbBizruleset.getModelLong(), needDeleteRuleIdLongSet);
                DispatchServiceHelper.invokeBizService("epm", "eb",
                        "MemberQuoteService", "delete", new Object[] { MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet });
            });

            LambdaUtils.run(() -> {
                // 删除所涉规则批次中未发布的规则
                List<EbBizruleset> ruleBatchEbBizrulesetList =
                        ebBizrulesetList.stream().filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                    return;
                }
                Set<Long> ruleBatchIdLongSet =
                        ruleBatchEbBizrulesetList.stream().map(item -> item.getRulebatchLong()).collect(Collectors.toSet());
                for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
                    OrmBuilder.clazz(EbBizruleset.class).whereEqual("fmodel", firstEbBizruleset.getModelLong())
                            .whereEqual("frulebatch", ruleBatchIdLong)
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE)
                            .delete();
                }
            });
        });
        // The cache is cleared after the transaction finishes, so readers reload the committed
        // rules.
        RuleCacheService.getInstance().clearCache(firstEbBizruleset.getBizctrlrangeidLong());
        // The result has one entry per released row, mapping the input id to its final id. The
        // final id is the original's id when an edit version replaced it.
        return new ArrayList<>(ruleReleaseChangePojoMap.values());
    }
}
