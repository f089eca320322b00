package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {


    /**
     * 查询规则引用成员
     *
     * @param modelIdLong 模型ID
     * @param ruleIdLongList 指定规则查询
     * @return 规则引用成员列表
     */
    @Deprecated
    public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
        // Returns null, not an empty list, for empty input or when no rule matches the model;
        // callers must check for null.
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }

        // Rules are filtered by model here, but accounting formulas and functions below are
        // fetched by rule ID only; results are still built only for rules found in this map.
        Map<Long/*规则id*/, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid")
                .where("{} = {} and {} in {}", "fmodel", modelIdLong, "fid", DbUtils.getInValueString(ruleIdLongList))
                .toLongRowMap("fid");
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        Map<Long/*规则id*/, List<EbBizruleformulaacc> /*辅助核算公式*/> ebBizruleformulaaccMap = OrmBuilder.clazz(
                        EbBizruleformulaacc.class)
                .field("fruleid", "fmemberkey", "fdimenstionjsonfix")
                .whereIn("fruleid", ruleIdLongList)
                .toRowList()
                .stream()
                .collect(Collectors.groupingBy(EbBizruleformulaacc::getRuleidLong));

        // 规则函数信息
        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field("fruleid", "ffunctionkey", "fid", "ffunctionshowstr", "ffunctiontype", "ffunctioninfostr")
                .whereIn("fruleid", ruleIdLongList)
                .toRowList();
        Map<Long/*规则id*/, List<FormulaPojo>/*规则函数*/> functionFormulaPojoMap = getFunctionFormulaPojoMap(
                modelIdLong, ebRulefunctionList);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // 最终结果返回
        List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());
        // 维度-视图
        Map<Long/*维度id*/, Map<String/*视图编码*/, Long>> dimViewMap = DimensionViewServiceHelper.getInstance()
                .queryDimViewMap(modelIdLong);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        // One RuleRefMember is added per rule found, even if no section adds a member, so the
        // result size equals the number of matching rules.
        for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
            // 创建规则引用成员
            RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
            ruleRefMemberList.add(ruleRefMember);

            // Keyed by dimension number: all sections of one rule merge members of the same
            // dimension into a single entry.
            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();

            EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();

            // 业务模型
            Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
            // Views are per business model, so they are looked up for each rule rather than once
            // for the model.
            Map<String/*维度编码*/, Long/*维度视图ID*/> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(
                    bizmodelId);

            // 解析使用范围
            LambdaUtils.run(() -> {
                String usescopeString = ebBizruleset.getUsescopeString();
                if (StringUtils.isBlank(usescopeString)) {
                    return;
                }
                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString,
                        new TypeReference<List<FormulaCondition>>() {
                        });
                if (CollectionUtils.isEmpty(formulaConditionList)) {
                    return;
                }

                // 过滤维度成员 填充规则引用成员中
                for (FormulaCondition formulaCondition : formulaConditionList) {
                    Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
                    if (dimension == null) {
                        continue;
                    }
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    if (CollectionUtils.isEmpty(memberConditionList)) {
                        continue;
                    }

                    for (MemberCondition memberCondition : memberConditionList) {
                        if (memberCondition.isProp()) {
                            // 属性处理 需要找到对应的成员才行.
                            Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(
                                    memberPropCache, dimension.getNumber(), memberCondition.getLongnumber());
                            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                continue;
                            }
                            // Only the first condition to touch a dimension fixes its view ID;
                            // later conditions on the same dimension, from any section, add
                            // members but keep that first view.
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                    dimension.getNumber(),
                                    v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                            memberCondition.getViewIdLong()));
                            ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
                            continue;
                        }

                        Member member = dimension.getMember(memberCondition.getViewIdLong(), memberCondition.getNumber());
                        if (member == null) {
                            continue;
                        }

                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                        memberCondition.getViewIdLong()));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });

            // 解析辅助核算
            LambdaUtils.run(() -> {
                List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(
                        ebBizrulesetEntry.getKey());

                if (CollectionUtils.isEmpty(ebBizruleformulaaccList)) {
                    return;
                }
                // 填充规则引用成员中
                for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
                    String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
                    if (StringUtils.isBlank(dimenstionjsonfixString)) {
                        continue;
                    }
                    List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimenstionjsonfixString,
                            FormulaMemberDto.class);
                    if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                        continue;
                    }

                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                        // Variable members name no fixed member, so they are not recorded as
                        // references.
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            // 去除辅助核算内的变量成员
                            continue;
                        }
                        // 过滤维度成员 填充规则引用成员中
                        Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
                        if (dimension == null) {
                            continue;
                        }

                        Member member = dimension.getMember(formulaMemberDto.getViewId(), formulaMemberDto.getNumber());
                        if (member == null) {
                            continue;
                        }

                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                        formulaMemberDto.getViewId()));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });

            // 解析规则函数
            LambdaUtils.run(() -> {
                // The map holds functions of every requested rule, so emptiness here means no rule
                // has functions at all; the per-rule check follows.
                if (MapUtils.isEmpty(functionFormulaPojoMap)) {
                    return;
                }

                Long ruleId = ebBizruleset.getIdLong();
                List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ruleId);
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return;
                }
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    // Only "function" parts are scanned; new-style functions add their quoted
                    // members first, then all function types fall through to the sub-formula
                    // checks below.
                    if (!"function".equals(formulaPojo.getTypeString())) {
                        continue;
                    }

                    // 引用对象
                    if (formulaPojo.isNewFun()) {
                        // The rule ID is set before the conversion so the resulting function is
                        // tied to this rule.
                        formulaPojo.setRuleId(ruleId);
                        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper,
                                formulaPojo);
                        List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong,
                                ebBizruleset.getBizctrlrangeidLong(), ruleId, dimViewMap);
                        Map<String, Object> allValues = ruleFunction.getAllVals();
                        if (CollectionUtils.isNotEmpty(funQuoteList)) {
                            for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                if (dimension == null) {
                                    continue;
                                }

                                Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                    continue;
                                }

                                // The default view is the one the business model assigns to this
                                // dimension; it is replaced only when the function's values carry
                                // "allvals_view_number", in which case the dimension's view-number
                                // map is passed along to resolve it.
                                Long viewId = viewsByBusModel.get(dimension.getNumber());
                                if (allValues.containsKey("allvals_view_number")) {
                                    Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
                                    viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimension.getNumber(), viewsByBusModel, "allvals_view_number", modelIdLong, viewNumberMap);
                                }
                                for (Long memberIdLong : memberIdLongSet) {
                                    Member member = dimension.getMember(viewId, memberIdLong);
                                    if (member == null) {
                                        continue;
                                    }

                                    // The lambda below needs an effectively final copy because
                                    // viewId may be reassigned above.
                                    Long finalViewId = viewId;
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                            dimension.getNumber(),
                                            v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(),
                                                    finalViewId));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                            }
                        }
                    }

                    // 子公式内的成员
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }

                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // 子公式共6段: 下标2为维度, 下标4为成员
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }

                        // IsChild sub-formulas must have exactly six parts, with the dimension at
                        // index 2 and the member at index 4; any other shape, or a wrong part
                        // type, skips the whole function.
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                        if (dimension == null) {
                            continue;
                        }

                        Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                        Member member = dimension.getMember(viewId, memberFormulaPojo.getNumberString());
                        if (member == null) {
                            continue;
                        }

                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                dimension.getNumber(),
                                v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewId));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // 子公式: 下标2为维度, 下标4起为成员
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }

                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        // Count takes every "member" part from index 4 to the end, so one function
                        // can add several members of the same dimension.
                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }

                            String memberNumberString = memberFormulaPojo.getNumberString();
                            if (StringUtils.isBlank(memberNumberString)) {
                                continue;
                            }

                            // 去掉成员编码最后一段的范围后缀
                            String split = "\\.";
                            String[] memberNumberRangeStringArray = memberNumberString.split(split);

                            if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                continue;
                            }

                            // Removes the last dot-separated segment and its dot to get the real
                            // member number; e.g. "A01.A0101.All" gives split length 3, last
                            // segment "All" (3 chars), so substring(0, 13 - 3 - 1) = "A01.A0101".
                            // A number with no dot yields one segment of full length, so the end
                            // index is -1 and substring throws.
                            String realMemberNumberString = memberNumberString.substring(0,
                                    memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length
                                            - 1].length() - 1);

                            Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                            if (dimension == null) {
                                continue;
                            }

                            Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                            Member member = dimension.getMember(viewId, realMemberNumberString);
                            if (member == null) {
                                continue;
                            }

                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                    dimension.getNumber(),
                                    v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewId));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString) || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString) || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        // 科目级函数 -- 科目 + 辅助维度
                        Dimension accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null) {
                                continue;
                            }

                            if (!"member".equals(subFormulaPojo.getTypeString())) {
                                continue;
                            }

                            Long viewId = IDUtils.toLong(subFormulaPojo.getViewIdString());
                            Member member = accountDim.getMember(viewId, subFormulaPojo.getNumberString());

                            if (member != null) {
                                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(
                                        accountDim.getNumber(),
                                        v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(),
                                                viewId));
                                ruleViewRefMember.getMembers().add(member.getNumber());
                            }

                            // 辅助维度信息
                            List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                            if (CollectionUtils.isEmpty(notMainMemberList)) {
                                continue;
                            }

                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                if (dimension == null) {
                                    continue;
                                }

                                Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                // Reuses the member variable from the account lookup; the account
                                // member was already added above, so overwriting it here loses
                                // nothing.
                                member = dimension.getMember(_viewId, formulaMembPojo.getNumberString());
                                if (member == null) {
                                    continue;
                                }

                                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), _viewId));
                                ruleViewRefMember.getMembers().add(member.getNumber());
                            }
                        }
                    }
                }
            });
        }

        return ruleRefMemberList;
    }

    /**
     * <p>key为规则id，value为对应的解析出的规则函数</p>
     *
     */
    public static Map<Long/*规则id*/, List<FormulaPojo>/*规则函数*/> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        Map<Long/*规则id*/, List<FormulaPojo>/*规则函数*/> functionFormulaPojoMap = Maps.newHashMap();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(),
                    ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            // Initial capacity is only a size hint; there is no limit on functions per rule.
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }

        return functionFormulaPojoMap;
    }

    /**
     * 根据左侧科目成员编码获取 数据集
     *
     * @param ruleManageRowPojo 规则行
     */
    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        Long leftDataSet = 0L;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));

        // A null view makes the lookup use no specific view, matching by number in the Account
        // dimension only.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, getLeftAccountNumberString(ruleManageRowPojo));
        if (member != null) {
            leftDataSet = member.getDatasetId();
        }

        return leftDataSet;
    }

    /**
     * 获取左侧科目成员编码
     */
    public static String getLeftAccountNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // 看看是否遗漏的规则
        checkLeftAccountMember(ruleManageRowPojo);

        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // Assumes an Account row has at least one formula part; an empty list throws here.
            return ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
        }

        // 科目范围
        List<RuleRangePojo> accountRuleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream()
                .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(accountRuleRangePojoList)) {
            RuleRangePojo ruleRangePojo = accountRuleRangePojoList.get(0);
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                return ruleRangMemberPojoList.get(0).getNumberString();
            }
        }

        return null;
    }

}
