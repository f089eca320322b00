/*
 * Saves the rows of a rule-management page in one pass. It clears and rebuilds row order numbers,
 * then checks that edited rows keep their original left-hand formula and owning dimension. It then
 * gathers the ids of rules to delete from two sources: other stored rules sharing the number of an
 * ".edit" row in the same model and business range, and rules the page cache lists as stored but
 * that are no longer on the page. Sub-model control flags are updated through updateMainSubSign
 * first. The deletes, the removal of related account and function rows and the write of the
 * rebuilt rules then run in one transaction, followed by the mutex cache update, logging and a
 * success notice.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the host list plugin, whose page cache, view and log writer supply the original data,
 * cached state and user feedback for each save.
 */
public class RuleManageSaveOp {

    private static final Log log = LogFactory.getLog(RuleManageSaveOp.class);

    private AbstractListPlugin plugin;

    public RuleManageSaveOp(AbstractListPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 保存规则：校验、删除、入库、设置互斥规则并记录日志
     */
    public void saveRuleAuditPojo(RuleAuditPojo ruleAuditPojo) {
        // Read once, before any step. Its readonly flag later decides whether mutex rules are
        // recorded. It may be null when the cache holds none.
        OpenRulePojo openRulePojo = CacheUtils.get(plugin.getPageCache(), OpenRulePojo.class);

        // 清空序号，后续重新编排
        LambdaUtils.run(() -> {
            ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
            if (modelPojo == null) {
                return;
            }
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }
            // Every order number is nulled first so that checkAndReorganize assigns fresh ones
            // rather than keeping stale positions.
            ruleManageRowPojoList.forEach(item -> item.setOrderNumberInteger(null));
        });

        // 检查用户新增的，重新组织order_number排序号
        RuleUtils.checkAndReorganize(openRulePojo, ruleAuditPojo.getModelPojo());

        // 校验修改的数据不能修改左等式、规则所属维度
        LambdaUtils.run(() -> {
            // The cached model is the state the page was opened with. Without it no comparison is
            // possible, so the whole check is skipped.
            ModelPojo originModelPojo = CacheUtils.get(plugin.getPageCache(), ModelPojo.class);
            if (originModelPojo == null) {
                return;
            }
            // Keyed by id string so each submitted row can find its original. Collectors.toMap
            // throws IllegalStateException if two original rows share an id.
            Map<String, RuleManageRowPojo> ruleManageRowPojoMap = originModelPojo.getRuleManageRowPojoList().stream()
                    .collect(Collectors.toMap(
                            item -> item.getIdString(), item -> item));

            // The model id comes from the first original row, so the original list must not be
            // empty. The helper is only used to resolve the dimension name and number for the
            // error message.
            IModelCacheHelper modelCacheHelper = ModelCacheContext
                    .getOrCreate(ObjUtils.getLong(originModelPojo.getRuleManageRowPojoList().get(0).getModelIdLongString()));

            List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
            for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
                RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
                // Only rows typed EDIT are compared. Added rows have no stored original to
                // protect.
                if (EbBizrulesetTypeEnum.EDIT.name().equals(ruleManageRowPojo.getTypeString())) {
                    RuleManageRowPojo originRuleManageRowPojo = ruleManageRowPojoMap.get(ruleManageRowPojo.getIdString());
                    // 原数据中没有的行不校验
                    if (originRuleManageRowPojo == null) {
                        continue;
                    }
                    // Set to the 1-based position so the error names the row the user sees; for
                    // example, the third row in the list gets 3.
                    ruleManageRowPojo.setOrderNumberInteger(i + 1);

                    // Only the first formula of each row is compared, by number. An original
                    // number A against a submitted B aborts the save, reporting the original as
                    // value(number).
                    FormulaPojo originFirstFormulaPojo = originRuleManageRowPojo.getFormulaPojoList().get(0);
                    FormulaPojo firstFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
                    if (!originFirstFormulaPojo.getNumberString().equals(firstFormulaPojo.getNumberString())) {
                        throw new KDBizException(ResManager.loadResFormat("\u7b2c%1\u884c\u89c4\u5219\u7684\u5de6\u7b49\u5f0f\u4e0d\u5141\u8bb8\u4fee\u6539\uff0c\u539f\u5de6\u7b49\u5f0f\u4e3a%2\u3002",
                                "RuleManagePlugin2_112",
                                "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger(),
                                StrUtils.format("{}({})",
                                        originFirstFormulaPojo.getValueString(),
                                        originFirstFormulaPojo.getNumberString())));
                    }

                    // A blank original dimension leaves nothing to protect, so any submitted
                    // dimension is accepted. Otherwise a different number aborts the save and
                    // reports the original dimension.
                    if (StringUtils.isNotBlank(originRuleManageRowPojo.getDimensionNumberString())
                            && !originRuleManageRowPojo.getDimensionNumberString().equals(ruleManageRowPojo.getDimensionNumberString())) {
                        Dimension dimension = modelCacheHelper.getDimension(originRuleManageRowPojo.getDimensionNumberString());
                        throw new KDBizException(
                                ResManager.loadResFormat("\u7b2c%1\u884c\u89c4\u5219\u7684\u89c4\u5219\u6240\u5c5e\u7ef4\u5ea6\u4e0d\u5141\u8bb8\u4fee\u6539\uff0c\u539f\u5de6\u7b49\u5f0f\u4e3a%2\u3002",
                                        "RuleManagePlugin2_113",
                                        "epm-eb-formplugin",
                                        ruleManageRowPojo.getOrderNumberInteger(),
                                        StrUtils.format("{}({})",
                                                dimension.getName(),
                                                dimension.getNumber())));
                    }
                }
            }
        });

        // 编辑规则：同编码的其他规则需要删除
        List<RuleManageRowPojo> editRuleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());
        // Insertion-ordered set that collects every rule id to delete from both sources below. An
        // id found by both collapses into one entry.
        Set<Long> needDeleteRuleIdLongSet = new LinkedHashSet<>(16);
        if (CollectionUtils.isNotEmpty(editRuleManageRowPojoList)) {
            // Model and business range are taken from the first edit row and applied to every
            // query, so all edit rows are assumed to share them.
            Long modelIdLong = ObjUtils.getLong(editRuleManageRowPojoList.get(0).getModelIdLongString());
            Long businessModelIdLong = ObjUtils.getLong(editRuleManageRowPojoList.get(0).getBusinessModelIdLongString());
            for (RuleManageRowPojo ruleManageRowPojo : editRuleManageRowPojoList) {
                // Finds stored rules with the same number in that model and range, excluding the
                // row's own id, so only the other copies are marked for deletion.
                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                        .field("fid", "fnumber")
                        .whereEqual("fmodel", modelIdLong)
                        .whereEqual("fbizctrlrangeid", businessModelIdLong)
                        .whereEqual("fnumber", ruleManageRowPojo.getNumberString())
                        .whereNotEqual("fid", ObjUtils.getLong(ruleManageRowPojo.getIdString()))
                        .toRowList();
                if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                    continue;
                }
                needDeleteRuleIdLongSet.addAll(
                        ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
            }
        }

        // Built after reordering and validation, so the gathered data carries the new order
        // numbers. This is what the transaction later writes.
        RuleGatherPojo ruleGatherPojo = RuleUtils.getRuleGatherPojo(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList());


        // 当前页面上删除的数据，有可能数据库中有，需要加进来
        LambdaUtils.run(() -> {
            RuleCachePojo ruleCachePojo = CacheUtils.get(plugin.getPageCache(), RuleCachePojo.class);
            if (ruleCachePojo == null) {
                return;
            }
            // Ids the cache records as already stored. If there are none, no page removal can
            // correspond to a stored rule.
            Set<Long> savedInDbRuleIdLongSet = ruleCachePojo.getSavedInDbRuleIdLongSet();
            if (CollectionUtils.isEmpty(savedInDbRuleIdLongSet)) {
                return;
            }

            Set<Long> currentRuleIdLongSet = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                    .map(ruleManageRowPojo -> ObjUtils.getLong(ruleManageRowPojo.getIdString()))
                    .collect(Collectors.toSet());
            // Stored ids minus the ids on the page are the rows the user removed; for example,
            // stored {1,2,3} and page {2,3} give {1}.
            Set<Long> needDeleteRuleIdLongSet2 = new HashSet<>(CollectionUtils.subtract(savedInDbRuleIdLongSet, currentRuleIdLongSet));

            /* 控制下发：维护控制字段*/
            if (CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet2)) {
                if (ruleAuditPojo.getModelPojo() != null && CollectionUtils.isNotEmpty(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList())) {
                    QFilter qFilter = new QFilter("id", "in", needDeleteRuleIdLongSet2);
                    // Numbers are read here, while the rows still exist, because updateMainSubSign
                    // matches sub-model rules by number, not by id.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_bizruleset", "number", qFilter.toArray());
                    Set<String> dbNumbers = new HashSet<>(16);
                    dynamicObjects.forEach(e -> dbNumbers.add(e.getString("number")));
                    updateMainSubSign("2", IDUtils.toLong(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0).getModelIdLongString()), dbNumbers);
                }
            }

            // Added whether or not flags were updated. Together with the same-number copies this
            // forms the final delete set.
            needDeleteRuleIdLongSet.addAll(needDeleteRuleIdLongSet2);
        });

        // Only editable rows have their account and function entries cleared in the transaction. A
        // row id that is not numeric makes Long.valueOf throw before any write.
        Set<Long> ruleIdLongSet = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .filter(item -> Boolean.TRUE.equals(item.getReadOnlyBoolean()) == false)
                .map(RuleManageRowPojo::getIdString)
                .map(Long::valueOf)
                .collect(Collectors.toSet());

        /* 控制下发：维护控制字段*/
        if (ruleAuditPojo.getModelPojo() != null && CollectionUtils.isNotEmpty(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList())) {
            List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
            Set<String> numbers = new HashSet<>(16);
            ruleManageRowPojoList.forEach(e -> numbers.add(e.getNumberString()));
            // Marks sub-model rules sharing any current row number with sign "3", while numbers of
            // removed rules got sign "2" above. The model id again comes from the first row.
            updateMainSubSign("3", IDUtils.toLong(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0).getModelIdLongString()), numbers);
        }

        // 开始入库
        DbUtils.txHandle("saveRule", () -> {
            // The number string is built before deleteRule runs, because afterwards the rows it
            // reads would already be gone.
            boolean hasNeedDelete = CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet);
            String deletedRuleNumStr = "";
            if (hasNeedDelete) {
                QFilter qFilter = new QFilter("id", "in", needDeleteRuleIdLongSet);
                deletedRuleNumStr = RuleUtils.getRuleNumStr(qFilter);
            }

            // Called with the set even when it is empty. The row list must hold at least one row,
            // or get(0) throws.
            RuleUtils.deleteRule(IDUtils.toLong(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0).getModelIdLongString()), needDeleteRuleIdLongSet);

            // 删除账套，功能权限规则；
            DeleteServiceHelper.delete("eb_bizrulesetacc",
                    CollUtils.getArray(
                            new QFilter("ruleid", "in", ruleIdLongSet)
                    )
            );
            // Uses the same ruleid filter as the account deletion above. Both are cleared inside
            // the transaction, before saveRuleGatherPojo runs.
            DeleteServiceHelper.delete("eb_rulefunctionsentity",
                    CollUtils.getArray(
                            new QFilter("ruleid", "in", ruleIdLongSet)
                    )
            );

            // Runs after all deletes, so the removal of same-number copies and the write of the
            // edited rule commit or fail together.
            RuleUtils.saveRuleGatherPojo(ruleGatherPojo);

            // The delete log is written only when something was deleted, using the number string
            // captured before the deletion.
            if (hasNeedDelete) {
                MultiLangEnumBridge deleteDescription = new MultiLangEnumBridge(
                        "\u89c4\u5219\uff1a%s\u5220\u9664\u6210\u529f",
                        "BizRuleGroupListPlugin2_32",
                        "epm-eb-formplugin"
                );
                plugin.writeLog(
                        deletedRuleNumStr,
                        "delete",
                        new MultiLangEnumBridge(
                                "\u5220\u9664",
                                "BizRuleGroupListPlugin2_31",
                                "epm-eb-formplugin"
                        ),
                        deleteDescription,
                        new String[]{deletedRuleNumStr}
                );
            }
        });

        //mutexRuleIdLongSet 设置互斥规则
        LambdaUtils.run(() -> {
            // A read-only page records no mutex rules.
            if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                return;
            }

            RuleCachePojo ruleCachePojo = CacheUtils.get(plugin.getPageCache(), RuleCachePojo.class);
            if (ruleCachePojo == null) {
                return;
            }

            // Maps every row id to its number. Duplicate ids make toMap throw
            // IllegalStateException, and a null number makes it throw NullPointerException.
            Map<Long, String> ruleIdAndNumberMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                    .collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item.getNumberString()));

            RuleUtils.setRuleMutexPojoList(ruleIdAndNumberMap);

            // The cached set is created when absent, then every saved row id is added. It is
            // written back with put so that later reads of the page cache see the additions.
            Set<Long> mutexRuleIdLongSet = ruleCachePojo.getMutexRuleIdLongSet();
            if (mutexRuleIdLongSet == null) {
                mutexRuleIdLongSet = new LinkedHashSet<>(16);
                ruleCachePojo.setMutexRuleIdLongSet(mutexRuleIdLongSet);
            }
            mutexRuleIdLongSet.addAll(ruleIdAndNumberMap.keySet());

            CacheUtils.put(plugin.getPageCache(), ruleCachePojo);
        });

        // The save log lists the numbers of the gathered rules joined by commas, for example
        // "R1,R2".
        List<String> ruleNumbers = ruleGatherPojo.getRuleDojList().stream()
                .map(e -> e.getString("number"))
                .collect(Collectors.toList());
        String ruleNumStr = StringUtils.join(ruleNumbers, ",");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge(
                "\u89c4\u5219\uff1a%s\u4fdd\u5b58\u6210\u529f",
                "RuleManagePlugin2_142",
                "epm-eb-formplugin"
        );
        plugin.writeLog(
                ruleNumStr,
                "save",
                new MultiLangEnumBridge(
                        "\u4fdd\u5b58",
                        "RuleManagePlugin2_6",
                        "epm-eb-formplugin"
                ),
                opDescription,
                new String[]{ruleNumStr}
        );
        plugin.getView().showSuccessNotification(
                ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "RuleManagePlugin2_75", "epm-eb-formplugin")
        );
    }

    /**
     * 更新主子模型控制字段
     */
    private void updateMainSubSign(String sign, Long modelId, Set<String> numbers) {
        // Finds every sub-model of modelId and the rules in those sub-models whose number is in
        // numbers. Their ids are passed to updateSubSign together with sign. If there are no
        // sub-models or no matching rules, nothing is updated.
        BgmdMainSubControlHelper instance = BgmdMainSubControlHelper.getInstance();
        Set<Long> allSubIds = instance.getAllSubIds(modelId);
        if (CollectionUtils.isNotEmpty(allSubIds)) {
            QFilter qFilter = new QFilter("number", "in", numbers)
                    .and("model", "in", allSubIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_bizruleset", "id", qFilter.toArray());
            Set<Long> ids = new HashSet<>(16);
            dynamicObjects.forEach(e -> ids.add(e.getLong("id")));
            if (CollectionUtils.isNotEmpty(ids)) {
                instance.updateSubSign("eb_bizruleset", sign, ids);
            }
        }
    }
}
