/*
 * Turns a set of selected report cells into period-distribution candidates and separates those
 * that can be processed from those that cannot. Each candidate is a non-leaf budget-period cell
 * plus the leaf-period cells its value can be spread onto. getSelectPeriodDisNotLeafPojoList
 * drives the flow: it resolves each selected position through getPeriodDisNotLeafPojo, merges and
 * prunes the valid results by member combination, then expands each survivor into its leaf periods
 * via reorganizePeriodDisNotLeafPojo. A candidate is rejected by storing a non-blank reason string
 * on it rather than by throwing, and every split into accepted and rejected lists is made on that
 * string.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.pojo.DimensionPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PeriodDistributionCommandParent2 {
    public AbstractReportPlugin formPlugin = null;

    public IFormView formView = null;

    public IPageCache pageCache = null;


    /**
     * Returns a pair. The left side holds accepted candidates sorted by their first cell position,
     * or is null when no selected cell passed the per-cell checks. The right side holds every
     * rejected candidate with its reason. A selected cell is left out of both lists when its
     * period appears among getAllMembers of another selected cell that has the same other members.
     * An empty position list yields null on the left and an empty list on the right.
     */
    public Pair<List<PeriodDisNotLeafPojo>, List<PeriodDisNotLeafPojo>> getSelectPeriodDisNotLeafPojoList(AbstractReportPlugin formPlugin,
                                                                                  List<String> pointStringList) {
        IModelCacheHelper modelCacheHelper = formPlugin.getModelCacheHelper();
        Long currPeriod = IDUtils.toLong(formPlugin.getPageCache().get("CURRENT_PERIOD"));
        Long bizModelId = formPlugin.getTemplateModel().getTemplateBaseInfo().getBizModel();
        // The dimension views are read from the first selected position only and reused for all
        // positions; an empty selection passes an empty position.
        Map<String, Long> dimensionViewMap = formPlugin.getDimensionViewByPos(CollectionUtils.isNotEmpty(pointStringList) ? pointStringList.get(0) : "");
        Long datasetIdLong = formPlugin.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelCacheHelper.getModelobj().getId(), bizModelId);
        // Fixed dimension order: entity, account and metric first, then the dataset's remaining
        // dimensions in the order the model returns them, with the budget period appended last.
        // This order decides the order of members in each candidate's sign string, so changing it
        // changes the merge keys built below.
        List<String> dimensionNumberStringList = Lists.newArrayList(
                SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.Account.getNumber(),
                SysDimensionEnum.Metric.getNumber()
        );
        for (String dimensionNumberString : modelCacheHelper.getDimensionNums(datasetIdLong)) {
            if (!dimensionNumberStringList.contains(dimensionNumberString) &&
                    !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                dimensionNumberStringList.add(dimensionNumberString);
            }
        }
        dimensionNumberStringList.add(SysDimensionEnum.BudgetPeriod.getNumber());

        Map<String, Set<String>> dimRelMap = formPlugin.getDimRelationMap();
        List<Long> dimRelList = formPlugin.getDimRelation();

        ReportEditHelper reportEditHelper = new ReportEditHelper(formPlugin.getView());
        // Each position is resolved on its own, so the same member combination selected in several
        // cells produces several candidates until they are merged below.
        List<PeriodDisNotLeafPojo> originPeriodDisNotLeafPojoList = pointStringList.stream()
                .map(item -> getPeriodDisNotLeafPojo(reportEditHelper, formPlugin, bizModelId, dimensionViewMap,
                        modelCacheHelper, dimensionNumberStringList, currPeriod, dimRelMap, dimRelList, dataLockCache, item))
                .collect(Collectors.toList());

        // Candidates with a blank reason passed every per-cell check and go left; the rest go
        // right unchanged.
        Pair<List<PeriodDisNotLeafPojo>, List<PeriodDisNotLeafPojo>> matchedAndNotMatchedListPair =
                LambdaUtils.getMatchedAndNotMatchedListPair(originPeriodDisNotLeafPojoList, item -> StringUtils.isBlank(item.getReasonString()));
        // Keys are the sign string plus the period number. When two cells share a key, the second
        // one's positions are appended to the first one's, so one candidate can carry several
        // positions while only the first one's value and other data are kept.
        Map<String, PeriodDisNotLeafPojo> periodDisNotLeafPojoMap =
                matchedAndNotMatchedListPair.getLeft().stream()
                        .peek(item -> {
                            // Joins the non-period member numbers with a bar, e.g. entity E1,
                            // account A1 and metric M1 give "E1|A1|M1"; the budget period is not
                            // part of it because the member list excludes it.
                            String signString = item.getMemberPojoList().stream()
                                    .map(memberPojo -> memberPojo.getMemberNumberString()).collect(Collectors.joining("|"));
                            item.setSignString(signString);

                            Member budgetPeriodMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null,
                                    item.getBudgetPeriodMemberPojo().getMemberNumberString());
                            // Keys this candidate removes from the map below: the same sign string
                            // paired with each member returned by getAllMembers of its period,
                            // except the period itself.
                            Set<String> signStringSet = budgetPeriodMember.getAllMembers().stream()
                                    .filter(v -> !v.getNumber().equals(item.getBudgetPeriodMemberPojo().getMemberNumberString()))
                                    .map(v -> signString + "|" + v.getNumber())
                                    .collect(Collectors.toSet());
                            item.setSignStringSet(signStringSet);
                        })
                        .collect(Collectors.toMap(item -> item.getSignString() + "|" + item.getBudgetPeriodMemberPojo().getMemberNumberString(),
                                item -> item,
                                (v1, v2) -> {
                                    List<String> v1PointStringList = v1.getPointStringList();
                                    v1PointStringList.addAll(v2.getPointStringList());
                                    v1.setPointStringList(v1PointStringList);

                                    return v1;
                                }));
        List<PeriodDisNotLeafPojo> filterPeriodDisNotLeafPojoList = new ArrayList<>(16);
        filterPeriodDisNotLeafPojoList.addAll(matchedAndNotMatchedListPair.getRight());
        // No accepted candidate means nothing to expand; in this case the left side is null rather
        // than an empty list.
        if (MapUtils.isEmpty(periodDisNotLeafPojoMap)) {
            return Pair.of(null, filterPeriodDisNotLeafPojoList);
        }

        // Iterates over a copy of the values so that removing keys from the map does not disturb
        // the loop. Example: if Q1's getAllMembers includes Jan and both "E1|A1|M1|Q1" and
        // "E1|A1|M1|Jan" were selected, the Jan candidate is removed and appears in neither
        // returned list. Two candidates that list each other both disappear.
        List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList = new ArrayList<>(periodDisNotLeafPojoMap.values());
        for (PeriodDisNotLeafPojo periodDisNotLeafPojo : periodDisNotLeafPojoList) {
            for (String signString : periodDisNotLeafPojo.getSignStringSet()) {
                periodDisNotLeafPojoMap.remove(signString);
            }
        }

        // Expansion can still reject a candidate, for example when a leaf period is locked or
        // missing from the report, so the results are split again by reason.
        List<PeriodDisNotLeafPojo> withLeafPeriodDisNotLeafPojoList =
                periodDisNotLeafPojoMap.values().stream()
                        .map(item -> reorganizePeriodDisNotLeafPojo(modelCacheHelper, dataLockCache, reportEditHelper, item))
                        .collect(Collectors.toList());
        Pair<List<PeriodDisNotLeafPojo>, List<PeriodDisNotLeafPojo>> withLeafMatchedAndNotMatchedListPair =
                LambdaUtils.getMatchedAndNotMatchedListPair(withLeafPeriodDisNotLeafPojoList, item -> StringUtils.isBlank(item.getReasonString()));

        List<PeriodDisNotLeafPojo> notFilterPeriodDisNotLeafPojoList =
                withLeafMatchedAndNotMatchedListPair.getLeft().stream()
                .sorted(Comparator.comparingLong(item -> {
                    String pointString = item.getPointStringList().get(0);
                    Point point = Point.parse(pointString);

                    // Orders by y first and then by x: a first position with x=2 and y=5 gives
                    // 1000000*6+2+1 = 6000003, after every position with y=4 and after x=1 with
                    // y=5. The ordering holds only while x stays below 1000000.
                    return 1000000L * (point.y + 1) + point.x + 1L;
                }))
                .collect(Collectors.toList());
        // Rejects from expansion are appended after the per-cell rejects.
        filterPeriodDisNotLeafPojoList.addAll(withLeafMatchedAndNotMatchedListPair.getRight());
        return Pair.of(notFilterPeriodDisNotLeafPojoList, filterPeriodDisNotLeafPojoList);
    }

    /**
     * Expands one accepted candidate into its leaf budget periods in seq order, appending for each
     * leaf that passes its checks an entry with its cell positions and current value. At the first
     * failing leaf it sets the reason on the candidate and returns it holding the leaf entries
     * built so far. The sign fields used for merging are cleared first.
     */
    public PeriodDisNotLeafPojo reorganizePeriodDisNotLeafPojo(IModelCacheHelper modelCacheHelper,
                                                               IBgmdDataLockCache dataLockCache,
                                                               ReportEditHelper reportEditHelper,
                                                               PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        periodDisNotLeafPojo.setSignString(null);
        periodDisNotLeafPojo.setSignStringSet(null);

        Member budgetPeriodMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null,
                periodDisNotLeafPojo.getBudgetPeriodMemberPojo().getMemberNumberString());
        // Copies each dimension's member into a one-element set, then replaces the budget period
        // with the set of all leaves, so the lock scope check below covers every leaf at once.
        Map<String, Set<String>> dimensionMemberSetMap = periodDisNotLeafPojo.getDimensionMemberNumberStringMap().entrySet().stream()
                .collect(Collectors.toMap(v -> v.getKey(), v -> Sets.newHashSet(v.getValue())));
        List<Member> leafMemberList = budgetPeriodMember.getLeaf().stream()
                .sorted(Comparator.comparingInt(v -> v.getSeq()))
                .collect(Collectors.toList());
        List<String> leafBudgetPeriodMemberStringList = leafMemberList.stream().map(v -> v.getNumber()).collect(Collectors.toList());
        dimensionMemberSetMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), new HashSet<>(leafBudgetPeriodMemberStringList));
        // A lock case is looked up for each leaf only when this combined scope falls inside a
        // data-lock scope; otherwise the per-leaf lock lookup is skipped.
        boolean dataLockScopeBoolean = dataLockCache.isDataLockScope(dimensionMemberSetMap);

        periodDisNotLeafPojo.setPeriodDisLeafPojoList(new ArrayList<>(leafBudgetPeriodMemberStringList.size()));
        // A single-element list holding a copy of the candidate's member map, in the list form
        // getCellByMemberMap takes. The loop overwrites its budget-period entry with each leaf in
        // turn, and copying keeps the candidate's stored map unchanged.
        List<Map<String, String>> leafMapList = Lists.newArrayList(new HashMap<>(periodDisNotLeafPojo.getDimensionMemberNumberStringMap()));
        for (Member leafBudgetPeriodMember : leafMemberList) {
            leafMapList.get(0).put(SysDimensionEnum.BudgetPeriod.getNumber(), leafBudgetPeriodMember.getNumber());
            if (dataLockScopeBoolean) {
                Pair<Boolean, Long> dataLockWithCase = dataLockCache.isDataLockWithCase(leafMapList.get(0));
                if (Boolean.TRUE.equals(dataLockWithCase.getLeft())) {
                    Long caseIdLong = dataLockWithCase.getRight();
                    // The case id returned by the lock check selects the record in
                    // bgmd_datalockcase whose name goes into the reason.
                    DynamicObject caseDoj = QueryServiceHelper.queryOne("bgmd_datalockcase", "name", new QFilter("id", "=", caseIdLong).toArray());
                    String nameString = caseDoj.getString("name");
                    periodDisNotLeafPojo.setReasonString(
                            ResManager.loadResFormat("预算期间%1（%2）已被数据方案【%3】锁定。",
                                    "PeriodDistributionCommandParent2_13", "epm-eb-formplugin",
                                    leafBudgetPeriodMember.getName(), leafBudgetPeriodMember.getNumber(), nameString));
                    return periodDisNotLeafPojo;
                }
            }
            // If a business rule computes this leaf combination, the candidate is rejected with
            // the rule's name and number.
            ReportShowBizRuleBo reportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(leafMapList.get(0), modelCacheHelper.getModelobj().getId(), null);
            if (reportShowBizRuleBo != null) {
                periodDisNotLeafPojo.setReasonString(
                        ResManager.loadResFormat("预算期间%1（%2）是被业务规则【%3（%4）】计算出来的维度组合。"
                                , "PeriodDistributionCommandParent2_17", "epm-eb-formplugin",
                                leafBudgetPeriodMember.getName(), leafBudgetPeriodMember.getNumber(),
                                reportShowBizRuleBo.getName(), reportShowBizRuleBo.getNumber()));
                return periodDisNotLeafPojo;
            }
            // Looks up the report cells showing this leaf combination; an empty result means the
            // leaf period is not on the current report.
            Map<MembersKey, List<ECell>> cellByMemberMap = reportEditHelper.getCellByMemberMap(leafMapList);
            if (MapUtils.isEmpty(cellByMemberMap)) {
                periodDisNotLeafPojo.setReasonString(
                        ResManager.loadResFormat("预算期间%1（%2）在当前报表找不到。",
                                "PeriodDistributionCommandParent2_14", "epm-eb-formplugin",
                                leafBudgetPeriodMember.getName(), leafBudgetPeriodMember.getNumber()));
                return periodDisNotLeafPojo;
            }
            // Only the first entry of the lookup result is used. The candidate is rejected if any
            // of its cells has the user object "l" set to true.
            List<ECell> cellList = cellByMemberMap.values().iterator().next();
            for (ECell cell : cellList) {
                if (Boolean.TRUE.equals(cell.getUserObject("l"))) {
                    periodDisNotLeafPojo.setReasonString(
                            ResManager.loadResFormat("预算期间%1（%2）在当前报表已被锁定。",
                                    "PeriodDistributionCommandParent2_15", "epm-eb-formplugin",
                                    leafBudgetPeriodMember.getName(), leafBudgetPeriodMember.getNumber()));
                    return periodDisNotLeafPojo;
                }
            }

            // Each leaf cell's column and row are converted into a position string.
            List<String> leafPointStringList = cellList.stream().map(v -> ExcelUtils.xy2Pos(v.getCol(), v.getRow()))
                    .collect(Collectors.toList());
            PeriodDisLeafPojo periodDisLeafPojo = new PeriodDisLeafPojo();
            periodDisNotLeafPojo.getPeriodDisLeafPojoList().add(periodDisLeafPojo);
            periodDisLeafPojo.setPointStringList(leafPointStringList);
            MemberPojo budgetPeriodMemberPojo = new MemberPojo();
            budgetPeriodMemberPojo.setMemberNumberString(leafBudgetPeriodMember.getNumber());
            budgetPeriodMemberPojo.setDimensionPojo(new DimensionPojo().setDimensionNumberString(SysDimensionEnum.BudgetPeriod.getNumber()));
            periodDisLeafPojo.setBudgetPeriodMemberPojo(budgetPeriodMemberPojo);
            // The original value is read from the first cell only; other cells showing the same
            // combination are recorded by position but not read.
            ECell cell = cellList.get(0);
            if (cell != null) {
                periodDisLeafPojo.setOriginValueBigDecimal(Convert.toBigDecimal(cell.getValue()));
            }
        }

        return periodDisNotLeafPojo;
    }

    /**
     * Resolves one selected position into a candidate, running the checks in a fixed order:
     * members found, cells found, data lock, business rule, member validity, dimension relation.
     * The first failing check sets the reason and returns, so later checks never run for that
     * cell. On success the candidate carries the budget-period member, the other members in the
     * given dimension order, the full member map and the cell's value.
     */
    public PeriodDisNotLeafPojo getPeriodDisNotLeafPojo(ReportEditHelper reportEditHelper,
                                                           AbstractReportPlugin formPlugin,
                                                           Long bizModelId,
                                                           Map<String, Long> dimensionViewMap,
                                                           IModelCacheHelper modelCacheHelper,
                                                           List<String> dimensionNumberStringList,
                                                           Long currPeriod,
                                                           Map<String, Set<String>> dimRelMap,
                                                           List<Long> dimRelList,
                                                           IBgmdDataLockCache dataLockCache, String pointString) {
        List<Map<String, String>> dimMemNumMapList = formPlugin.getAllDimMemNumByRange(Lists.newArrayList(pointString));

        PeriodDisNotLeafPojo periodDisNotLeafPojo = new PeriodDisNotLeafPojo();
        periodDisNotLeafPojo.setPointStringList(Lists.newArrayList(pointString));
        // No members under the position, and no report cells for those members, both give the same
        // reason text.
        if (CollectionUtils.isEmpty(dimMemNumMapList)) {
            periodDisNotLeafPojo.setReasonString(ResManager.loadKDString("框选的数据区域不存在有效成员，请重新框选区域。", "PeriodDistributionUtils_0",
                    "epm-eb-common"));
            return periodDisNotLeafPojo;
        }

        Map<MembersKey, List<ECell>> cellByMemberMap = reportEditHelper.getCellByMemberMap(dimMemNumMapList);
        if (MapUtils.isEmpty(cellByMemberMap)) {
            periodDisNotLeafPojo.setReasonString(ResManager.loadKDString("框选的数据区域不存在有效成员，请重新框选区域。", "PeriodDistributionUtils_0",
                    "epm-eb-common"));
            return periodDisNotLeafPojo;
        }

        // Only the first returned member map is used, for every check below and as the stored map.
        Map<String, String> cellMap = dimMemNumMapList.get(0);
        // 校验 是否锁定
        if (dataLockCache.isDataLock(cellMap)) {
            // 数据已锁定
            periodDisNotLeafPojo.setReasonString(ResManager.loadKDString("已被数据锁定。", "PeriodDistributionCommandParent2_1", "epm-eb-formplugin"));
            return periodDisNotLeafPojo;
        }

        // 判断业务规则
        ReportShowBizRuleBo reportShowBizRuleBo = ShowBizRuleUtils.getReportShowBizRuleBo(cellMap, modelCacheHelper.getModelobj().getId(), null);
        if (reportShowBizRuleBo != null) {
            periodDisNotLeafPojo.setReasonString(
                    ResManager.loadResFormat("被业务规则【%1（%2）】计算出来的维度组合。", "PeriodDistributionCommandParent2_16", "epm-eb-formplugin",
                            reportShowBizRuleBo.getName(), reportShowBizRuleBo.getNumber()));
            return periodDisNotLeafPojo;
        }

        //校验成员是否有效
        if (!PeriodDisUtils.usefulCellBoolean(modelCacheHelper, dimensionViewMap, dimensionNumberStringList, cellMap, periodDisNotLeafPojo)) {
            // The validity helper receives the candidate, and this method returns it without
            // setting a reason of its own.
            return periodDisNotLeafPojo;
        }

        //校验维度关系
        if (!DimensionRelationUtils.isValidRelation(modelCacheHelper, bizModelId, currPeriod, cellMap, dimRelMap, dimRelList)) {
            periodDisNotLeafPojo.setReasonString(ResManager.loadKDString("不存在有效维度关系。", "PeriodDistributionCommandParent2_2", "epm-eb-formplugin"));
            return periodDisNotLeafPojo;
        }

        // The budget period is kept apart from the other members because merging and expansion
        // vary it while keeping the rest fixed.
        MemberPojo budgetPeriodMemberPojo = new MemberPojo();
        budgetPeriodMemberPojo.setMemberNumberString(cellMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        budgetPeriodMemberPojo.setDimensionPojo(new DimensionPojo().setDimensionNumberString(SysDimensionEnum.BudgetPeriod.getNumber()));
        periodDisNotLeafPojo.setBudgetPeriodMemberPojo(budgetPeriodMemberPojo);

        // The capacity is the map size minus one for the budget period; it is only a sizing hint.
        List<MemberPojo> memberPojoList = new ArrayList<>(cellMap.size() - 1);
        periodDisNotLeafPojo.setMemberPojoList(memberPojoList);
        // Members follow dimensionNumberStringList with the budget period skipped, which fixes the
        // order of the sign string built from this list. A dimension missing from the cell's map
        // yields a member with a null number.
        for (String dimensionNumberString : dimensionNumberStringList) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                continue;
            }
            MemberPojo memberPojo = new MemberPojo().setMemberNumberString(cellMap.get(dimensionNumberString));
            memberPojo.setViewIdLong(dimensionViewMap.get(dimensionNumberString));
            memberPojo.setDimensionPojo(new DimensionPojo().setDimensionNumberString(dimensionNumberString));
            memberPojoList.add(memberPojo);
        }
        // The member map is stored as is; reorganizePeriodDisNotLeafPojo copies it before changing
        // the budget period.
        periodDisNotLeafPojo.setDimensionMemberNumberStringMap(cellMap);

        // The value comes from the first cell of the first lookup entry; the null check covers a
        // null element in that slot.
        List<ECell> cellList = cellByMemberMap.values().iterator().next();
        ECell cell = cellList.get(0);
        if (cell != null) {
            periodDisNotLeafPojo.setValueBigDecimal(Convert.toBigDecimal(cell.getValue()));
        }

        return periodDisNotLeafPojo;
    }

    /**
     * Records an operation log entry for the given key and name, using the view's app id and the
     * name of its model's entity type.
     */
    public void writeLog(String opKey, MultiLangEnumBridge opName, IFormView formView) {
        OperationLogUtil.log(formView.getFormShowParameter().getAppId(), formView.getModel().getDataEntityType().getName(), null, opKey, opName);
    }
}
