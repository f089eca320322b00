package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.AssertUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /**
     * 公式排序、检查
     */
    public static void checkAndReorganize(OpenRulePojo rulePojoOpen, ModelPojo pojo, List<EbPeriodvariable> ebPeriodvariableList) {
        // 所有规则须来自同一体系的同一业务模型
        LambdaUtils.run(() -> {
            List<RuleManageRowPojo> rowPojoList = pojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(rowPojoList)) {
                return;
            }
            RuleManageRowPojo firstRowPojo = rowPojoList.get(0);
            LambdaUtils.run(() -> {
                if (rowPojoList.size() == 1) {
                    return;
                }
                List<RuleManageRowPojo> otherModelRowPojoList = rowPojoList.stream()
                        .filter(rowPojo -> !rowPojo.getModelIdLongString().equals(firstRowPojo.getModelIdLongString())
                                || !rowPojo.getBusinessModelIdLongString().equals(firstRowPojo.getBusinessModelIdLongString()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(otherModelRowPojoList)) {
                    return;
                }
                throw new KDBizException(ResManager.loadKDString("规则应来自同一体系的同一业务模型。", "RuleManagePlugin2_118", "epm-eb-formplugin"));
            });
        });
        // The same-model check above runs even when results are ignored. Every later check,
        // including the dynamic alert, is skipped once the ignore flag is set.
        if (rulePojoOpen != null && Boolean.TRUE.equals(rulePojoOpen.getIgnoreCheckResultBoolean())) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = pojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
        }
        // The model id is taken from the first row. The check at the start guarantees every row
        // shares it, so one cache helper, property cache and report-variable map serve all rows.
        Long bizModelId = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(bizModelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(bizModelId);
        Map<String, Map<String, Set<String>>> reportVarRulePojoValuesMap = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), bizModelId);
        Dimension periodDim = cacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        //  过滤出期间期间
        List<EbPeriodvariable> ebPeriodVariableList = ebPeriodvariableList.stream().filter(periodVariable -> periodDim.getId().equals(periodVariable.getDimensionidLong())).collect(Collectors.toList());

        boolean isIntersection = CustomAttributeRelationTypeEnum.intersection == KdUtils.getCustomAttributeRelationTypeEnum(bizModelId);

        //校验规则
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // A blank number becomes an empty string, so the substring call in the left-side check
            // never runs on null.
            if (StringUtils.isBlank(ruleManageRowPojo.getNumberString())) {
                ruleManageRowPojo.setNumberString("");
            }
            // A missing or non-positive order number falls back to the 1-based row position, for
            // example the third row gets 3. Every error message below reports this value, so it
            // must be set before any check.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            AssertUtils.isBlank(ruleManageRowPojo.getNameString(),
                    ResManager.loadResFormat("第%1行规则名称不允许为空。", "RuleErrorInfo_29", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则名称", "RuleErrorInfo_50", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()), 100, ruleManageRowPojo.getNameString());
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则注释", "RuleErrorInfo_51", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()), 300, ruleManageRowPojo.getNoteString());

            //校验适用范围 给值和必填
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(ResManager.loadResFormat("请为第%1行规则适用范围选择维度成员。",
                        "RuleErrorInfo_58", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
            // 过滤维度管理成员为空的维度
            ruleRangePojoList = ruleRangePojoList.stream().filter(ruleRangePojo -> ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(ResManager.loadResFormat("请为第%1行规则适用范围选择维度成员。",
                        "RuleErrorInfo_58", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

            String dimensionNumber = ruleManageRowPojo.getDimensionNumberString();
            // The metric range is required unless the main dimension is itself the metric.
            if (!SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
                LambdaUtils.run(() -> {
                    RuleRangePojo metricRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), ruleRangePojo -> SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString()));
                    if (metricRangePojo == null || CollectionUtils.isEmpty(metricRangePojo.getRuleRangMemberPojoList())) {
                        throw new KDBizException(ResManager.loadResFormat("请为第%1行规则适用范围中“度量”维度选择成员。",
                                "RuleErrorInfo_56", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                });
            }
            // When the main dimension is not the account, the account range must have members.
            // This guarantee is what lets the left-side account lookup below take the first member
            // without a null check.
            if (!SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                LambdaUtils.run(() -> {
                    RuleRangePojo accountRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), ruleRangePojo -> SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString()));

                    if (accountRangePojo == null || CollectionUtils.isEmpty(accountRangePojo.getRuleRangMemberPojoList())) {
                        throw new KDBizException(ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。",
                                "RuleErrorInfo_59", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                    //科目的适用范围不能跨数据集
                    Set<Long> accountDataSetId = CollUtils.getMergeList(accountRangePojo.getRuleRangMemberPojoList(),
                                    accountRangePojo.getRemoveRuleRangMemberPojoList()).stream()
                            .map(ruleRangMemberPojo ->
                                    cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString()).
                                            getDatasetId()).collect(Collectors.toSet());
                    if (accountDataSetId.size() != 1) {
                        throw new KDBizException(ResManager.loadResFormat("请检查第%1行规则适用范围中的所有“科目”成员是否属于同一个数据集。",
                                "RuleErrorInfo_60", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                });
            }

            //检查公式是否为空
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            //过滤无效的公式数据
            formulaPojoList = formulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if ("text".equals(formulaPojo.getTypeString())) {
                    return !StringUtils.isBlank(formulaPojo.getValueString());
                }

                return true;
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
            LambdaUtils.run(() -> {
                // UUIDs must be unique across top-level formulas and their sub-formulas together,
                // so a sub-formula reusing a parent's UUID also fails. Blank UUIDs are not
                // checked.
                Set<String> formulaPojoUuidSet = new HashSet<>(16);
                for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                    if (StringUtils.isBlank(formulaPojo.getUuidString())) {
                        continue;
                    }
                    if (formulaPojoUuidSet.contains(formulaPojo.getUuidString())) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则公式项不允许复制。", "RuleManagePlugin2_122", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                    formulaPojoUuidSet.add(formulaPojo.getUuidString());

                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                        if (StringUtils.isBlank(subFormulaPojo.getUuidString())) {
                            continue;
                        }
                        if (formulaPojoUuidSet.contains(subFormulaPojo.getUuidString())) {
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则公式项不允许复制。", "RuleManagePlugin2_122", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        formulaPojoUuidSet.add(subFormulaPojo.getUuidString());
                    }
                }
            });

            // The first formula item is the left side of the equation. It is safe to read because
            // the list was checked for emptiness just above.
            FormulaPojo leftFormulaPojo = formulaPojoList.get(0);
            //校验左等式是否维度成员
            if (!"member".equals(leftFormulaPojo.getTypeString())) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查",
                        "RuleErrorInfo_39", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            //判断规则编码与左等式是否匹配，左等式不允许修改
            String ruleNumber = ruleManageRowPojo.getNumberString();
            // The rule number is cut after its last colon and the prefix must end with the base
            // number built from the left side, so any change to the left member after numbering
            // fails here. A number with no colon gives an empty prefix, which passes only when the
            // base number is empty as well.
            if (!ruleNumber.substring(0, ruleNumber.lastIndexOf(":") + 1).endsWith(getBaseNumberWithoutModelNumberString(ruleManageRowPojo, leftFormulaPojo))) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式不允许修改。", "RuleErrorInfo_61", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            //判断左等式维度是否存在
            //所属视图的scope 不在范围的成员不能选择
            Map<String, Long> businessModelViewMap = cacheHelper.getViewsByBusModel(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            // The left member is looked up in the main dimension using the view it was picked
            // from.
            Member leftFormulaPojoActualMember = cacheHelper.getMember(dimensionNumber, IDUtils.toLong(leftFormulaPojo.getViewIdString()), leftFormulaPojo.getNumberString());
            if (leftFormulaPojoActualMember == null) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式成员不存在，请修改规则。",
                        "RuleErrorInfo_83", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            //流水维度不允许使用“BudgetOccupation”
            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber) && "BudgetOccupation".equals(leftFormulaPojoActualMember.getNumber())) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式成员不允许选择在途占用预算，请修改规则。",
                        "RuleErrorInfo_86", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            //取左等式对应的科目成员
            boolean accountDim = SysDimensionEnum.Account.getNumber().equals(dimensionNumber);
            // The account member fixes the left side's dataset. When the main dimension is the
            // account, it is the left member itself. Otherwise it is the first selected account
            // range member, which is safe because the account range was required non-empty above.
            Member leftFormulaPojoAccountMember = LambdaUtils.get(() -> {
                if (accountDim) {
                    return leftFormulaPojoActualMember;
                }
                //如果主键维不是科目，那么科目维的数据集就等于适用范围科目的第一个成员的数据集
                RuleRangePojo accountRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                return cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
            });
            // 校验所有等式符合规范
            int formulaPojoSieze = formulaPojoList.size();
            // Index 0 is the left side. Only member items on the right are validated, and
            // operators or text are skipped.
            for (int j = 1; j < formulaPojoSieze; j++) {
                FormulaPojo rightPojo = formulaPojoList.get(j);
                if (!"member".equals(rightPojo.getTypeString())) {
                    continue;
                }
                //公式结算维度成员不存在
                Member rightPojoActualMember = cacheHelper.getMember(dimensionNumber, IDUtils.toLong(rightPojo.getViewIdString()), rightPojo.getNumberString());
                if (rightPojoActualMember == null) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则右等式 %2(%3) 不存在，请检查。",
                            "RuleErrorInfo_67", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), rightPojo.getValueString(), rightPojo.getNumberString()));
                }

                List<FormulaMembPojo> notMainMemberList = rightPojo.getNotMainMemberList();
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    continue;
                }
                //取右等式对应的科目成员
                Member rightFormulaPojoAccountMember = LambdaUtils.get(() -> {
                    if (accountDim) {
                        return rightPojoActualMember;
                    }
                    // This test can never be true, because empty lists were already skipped by the
                    // continue above.
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        return null;
                    }
                    FormulaMembPojo accountMemberPojo = LambdaUtils.getTarget(notMainMemberList, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                    if (accountMemberPojo == null) {
                        return null;
                    }
                    return cacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberPojo.getNumberString());
                });
                long datasetIdLong = leftFormulaPojoAccountMember.getDatasetId();
                if (rightFormulaPojoAccountMember != null) {
                    datasetIdLong = rightFormulaPojoAccountMember.getDatasetId();
                }
                Set<String> dimensionNumberSet = cacheHelper.getDimensionMap(datasetIdLong).keySet();
                for (FormulaMembPojo rightNotMainFormulaMembPojo : notMainMemberList) {
                    // Blank numbers and numbers starting with "@" are not looked up as members.
                    if (StringUtils.isBlank(rightNotMainFormulaMembPojo.getNumberString()) || rightNotMainFormulaMembPojo.getNumberString().startsWith("@")) {
                        continue;
                    }
                    if (StringUtils.isBlank(rightNotMainFormulaMembPojo.getDimNumber()) || StringUtils.isBlank(rightNotMainFormulaMembPojo.getNumberString())) {
                        continue;
                    }
                    Member dimensionMember = cacheHelper.getMember(rightNotMainFormulaMembPojo.getDimNumber(), IDUtils.toLong(rightNotMainFormulaMembPojo.getViewIdString()), rightNotMainFormulaMembPojo.getNumberString());
                    if (dimensionMember == null) {
                        throw new KDBizException(
                                ResManager.loadResFormat("第%1行规则右等式 %2(%3) 成员范围 %4(%5)维度 %6(%7)维度成员 不存在，请检查。",
                                        "RuleErrorInfo_68",
                                        "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), rightPojo.getValueString(), rightPojo.getNumberString(),
                                        rightNotMainFormulaMembPojo.getDimensionNameString(), rightNotMainFormulaMembPojo.getDimNumber(),
                                        rightNotMainFormulaMembPojo.getNameString(), rightNotMainFormulaMembPojo.getNumberString()));
                    }
                    // 如果算子里的维度在当前数据集中不存在，提示用户
                    if (!SysDimensionEnum.Account.getNumber().equals(rightNotMainFormulaMembPojo.getDimNumber()) && !dimensionNumberSet.contains(rightNotMainFormulaMembPojo.getDimNumber())) {
                        String formulaNumber = StrUtils.format("{}({})", rightPojo.getValueString(), rightPojo.getNumberString());
                        String dimNumberName = StrUtils.format("{}({})",
                                LambdaUtils.get(() -> {
                                    // A dimension missing from the cache is shown with an empty
                                    // name, so the message still shows its number.
                                    Dimension dimension = cacheHelper.getDimension(rightNotMainFormulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        return "";
                                    }
                                    return dimension.getName();
                                }), rightNotMainFormulaMembPojo.getDimNumber());
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则“%2”成员范围中的“%3”维度在当前数据集中不存在，请检查。",
                                "RuleErrorInfo_40", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), formulaNumber, dimNumberName));
                    }
                }
            }

            //度量下存在聚合类型
            if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
                // An aggregated metric can be computed only on detail members, so the executing
                // range must be LEAF.
                if (leftFormulaPojoActualMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式为聚合类型，适用成员类型只能为“仅明细”。",
                            "RuleErrorInfo_41", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }
            } else {
                LambdaUtils.run(() -> {
                    RuleRangePojo metricRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            ruleRangePojo -> SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString()));
                    if (metricRangePojo == null) {
                        return;
                    }

                    List<RuleRangMemberPojo> metricRuleRangMemberPojoList = metricRangePojo.getRuleRangMemberPojoList();
                    // When the main dimension is not the metric, the metric range must hold
                    // exactly one member. The aggregation test below reads only that member.
                    if (metricRuleRangMemberPojoList == null || metricRuleRangMemberPojoList.size() != 1) {

                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中度量的维度成员应仅有一个。", "RuleErrorInfo_66", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger()));
                    }
                    // The metric member is resolved in the business model's metric view, not in
                    // the view stored on the range.
                    Member metricMember = cacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                            businessModelViewMap.get(SysDimensionEnum.Metric.getNumber()),
                            metricRuleRangMemberPojoList.get(0).getNumberString());

                    if (metricMember.hasAgg() && LeafFeature.LEAF != leafFeature) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中，度量的成员为聚合类型，适用成员类型只能为“仅明细”。",
                                "RuleErrorInfo_42", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                });
            }
            // 注意，科目可能还代表主键维，所以需要单独处理一下
            List<Dimension> dimensionList = cacheHelper.getDimensionList(leftFormulaPojoAccountMember.getDatasetId());
            Set<String> dimNumberSet = dimensionList.stream().map(BaseCache::getNumber)
                    .filter(number -> !SysDimensionEnum.Account.getNumber().equals(number)).collect(Collectors.toSet());

            for (RuleRangePojo rangePojo : ruleRangePojoList) {
                // Every range dimension must be the account or a dimension of the left side's
                // dataset. A range on a dimension outside the dataset fails.
                if (SysDimensionEnum.Account.getNumber().equals(rangePojo.getNumberString()) || dimNumberSet.contains(rangePojo.getNumberString())) {
                    continue;
                }
                // 当主键维不为account维度时,走到这里，存在两种情况
                // 1、主键维为维度，此时适用范围中没有自己
                // 2、主键维不为维度，独立主键维。此时适用范围中不能有自己
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的适用范围中%2维度在当前数据集不存在。", "RuleErrorInfo_16", "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(), rangePojo.getNameString()));
            }
            //检查视图管理中非末级的成员值
            checkNotLeafStoreDim(cacheHelper, memberPropCache, reportVarRulePojoValuesMap, isIntersection, ruleManageRowPojo, businessModelViewMap, dimensionList);
            // 应该选择的视图成员
            Set<String> selectedRuleRangDimNum = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
            // Each dataset dimension must have a range. The main dimension and dimensions without
            // views are exempt. Missing ones are collected so that all of them are reported in one
            // message.
            Set<String> shouldAddDimsString = new HashSet<>(dimNumberSet.size());
            for (String noChaiseDim : dimNumberSet) {
                if (!dimensionNumber.equals(noChaiseDim) && !selectedRuleRangDimNum.contains(noChaiseDim) && !View.NoViewDimNums.contains(noChaiseDim)) {
                    Dimension dimension = cacheHelper.getDimension(noChaiseDim);
                    shouldAddDimsString.add(dimension.getName() + "(" + dimension.getNumber() + ")");
                }
            }
            if (CollectionUtils.isNotEmpty(shouldAddDimsString)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则的“%2”维度需在适用范围指定对应视图成员，请添加。",
                        "RuleErrorInfo_79", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), StringUtils.join(shouldAddDimsString, ",")));
            }

            //对于涉及期间偏移的规则，提示用户其适用范围未选择期间维度
            if (!selectedRuleRangDimNum.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
                //对于适用范围未选择期间的情况 右等式不允许使用期间偏移
                boolean hasPeriodOffset = ruleHasOffset(ruleManageRowPojo);
                if (hasPeriodOffset) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则涉及期间偏移，适用范围期间维度需指定对应成员，请添加。",
                            "RuleErrorInfo_82", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), StringUtils.join(shouldAddDimsString, ",")));

                }
            }

            // Offsets in both directions within one rule are rejected. Only budget period
            // variables are considered, as filtered before the loop.
            if (ruleHasForwardAndReverseOffset(ruleManageRowPojo, ebPeriodVariableList)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则同时出现向前偏移和向后偏移的计算因子，仅允许偏移一个方向，请修改对应规则。",
                        "RuleErrorInfo_84", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }

            //校验规则数据成员类型是否匹配
            if (LeafFeature.NOTLEAF == leafFeature) {
                // 左等式为明细时，适用范围成员中至少有一个非明细成员
                if (ruleRangePojoList.size() == dimNumberSet.size() && leftFormulaPojoActualMember.isLeaf()) {
                    Boolean hasNotLeafRange = LambdaUtils.get(()->{
                        for (RuleRangePojo rule : ruleManageRowPojo.getRuleRangePojoList()) {
                            // Ranges that resolve to no members are skipped, and null members are
                            // ignored. A single non-leaf member in any range is enough.
                            Set<Member> members = getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, rule, cacheHelper,
                                    memberPropCache, reportVarRulePojoValuesMap, businessModelViewMap, isIntersection);
                            if (CollectionUtils.isEmpty(members)) {
                                continue;
                            }
                            for (Member member : members) {
                                if(member!=null  && ! member.isLeaf()){
                                    return  true;
                                }
                            }
                        }
                        return false;
                    });
                    if(! Boolean.TRUE.equals(hasNotLeafRange)){
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅非明细”。左等式或适用范围成员必须包含非明细成员。",
                                "RuleErrorInfo_44", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                }
            } else if (LeafFeature.LEAF == leafFeature) {
                // 左等式须为明细，每个适用范围中至少有一个明细成员
               if(! leftFormulaPojoActualMember.isLeaf()){
                   throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”，左等式只能为明细成员。",
                           "RuleErrorInfo_45", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
               }
               LambdaUtils.run(()->{
                   for (RuleRangePojo rule : ruleManageRowPojo.getRuleRangePojoList()) {
                       Set<Member> members = getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, rule, cacheHelper,
                               memberPropCache, reportVarRulePojoValuesMap, businessModelViewMap, isIntersection);
                       if (CollectionUtils.isEmpty(members)) {
                           continue;
                       }
                       Member leafMember = LambdaUtils.getTarget(members, item -> item != null && item.isLeaf());
                       if (leafMember == null) {
                           throw new KDBizException(ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”，适用范围成员只能为明细成员。错误项：%2。",
                                   "RuleErrorInfo_46", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),rule.getNameString()));
                       }
                   }
               });
            }
            //校验“科目”维度的适用范围数据成员范围不能为空
            LambdaUtils.run(() -> {
                // This check applies only when the account is not the main dimension. After
                // removals, the account range must still resolve to at least one member, otherwise
                // the rule covers no accounts.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    return;
                }
                RuleRangePojo accountRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                if (accountRangePojo == null) {
                    return;
                }
                Set<Member> members = getRuleRangePojoDelegateMemberSet(ruleManageRowPojo, accountRangePojo, cacheHelper,
                        memberPropCache, reportVarRulePojoValuesMap, businessModelViewMap, isIntersection);

                if (CollectionUtils.isEmpty(members)) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中‘科目’维度下维度成员经Remove后为空，请重新选择。",
                            "RuleErrorInfo_63", "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                }
            });
        }

        // Checks across all rows run only after every row has passed its own validation, and they
        // see the filtered ranges and formulas written back above.
        RuleJsUtils.checkScopeOfMember(pojo, cacheHelper);
        RuleJsUtils.checkYearValueDimContainLeftDataSet(pojo);
        //校验在单个规则中维度成员是否与左等式所选成员在同一数据集中
        RuleJsUtils.checkDifferentDataSetFunc(pojo, ebPeriodvariableList, cacheHelper);
        // checkRange runs only after every hard check has passed. A non-null result is raised as a
        // DynamicAlertException rather than a KDBizException, and checkDifferentView runs only
        // when no alert was raised.
        DynamicAlertPojo dynamicAlertPojo = checkRange(pojo);
        LambdaUtils.run(() -> {
            if (dynamicAlertPojo == null) {
                return;
            }
            // Repeats the ignore-flag test from the start of the method, so an alert is never
            // raised when the caller asked to ignore check results.
            if (rulePojoOpen != null && BooleanUtils.isTrue(rulePojoOpen.getIgnoreCheckResultBoolean())) {
                return;
            }
            throw new DynamicAlertException(dynamicAlertPojo);
        });

        RuleJsUtils.checkDifferentView(pojo, ebPeriodvariableList, cacheHelper);
    }

}
