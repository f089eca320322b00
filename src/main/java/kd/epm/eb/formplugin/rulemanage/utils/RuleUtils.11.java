package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Static helpers that turn rule rows into member-quote records and persisted rule data. Every
 * method is static, so the class holds no state.
 */
public class RuleUtils {

    /**
     * 获取规则表达式成员引用关系集合
     *
     * @param ruleManageRowPojoList
     * @param modelCacheHelper
     * @param ebPeriodvariableList
     * @param dimViewMap
     * @return
     */
    public static List<List<MemberQuoteDao>> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList, IModelCacheHelper modelCacheHelper, List<EbPeriodvariable> ebPeriodvariableList, Map<Long, Map<String, Long>> dimViewMap) {
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return Collections.emptyList();
        }
        List<List<MemberQuoteDao>> memberQuoteDaoListList = new ArrayList<>(16);
        Long modelIdLong = modelCacheHelper.getModelobj().getId();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
            // The list is added before any check that may skip the row, which is what keeps the
            // result aligned with the input rows.
            memberQuoteDaoListList.add(memberQuoteDaoList);

            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Dimension mainDimension = dimensionMap.get(ruleManageRowPojo.getDimensionNumberString());
            // A row whose dimension number is not in the model gets no quotes, and its empty list
            // stays in the result.
            if (mainDimension == null) {
                continue;
            }
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }

            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if (formulaPojo == null || StringUtils.isBlank(formulaPojo.getTypeString())) {
                    continue;
                }
                // Besides "member" and "function", any other formula type adds nothing to the
                // quote list.
                if ("member".equals(formulaPojo.getTypeString())) {
                    Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                    //公式主维度
                    Member member = modelCacheHelper.getMember(mainDimension.getNumber(), viewId, formulaPojo.getNumberString());
                    if (member != null) {
                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                mainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                        // Each quote is registered with the view it was resolved under. The same
                        // member id can then be found again through that view.
                        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                        memberQuoteDaoList.add(memberQuoteDao);
                    }

                    //公式除主维度外的其他维度
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        // Entries whose member id is not a number string are skipped before any
                        // dimension or member lookup.
                        if (formulaMembPojo == null || !NumberUtils.isCreatable(formulaMembPojo.getMemberIdString())) {
                            continue;
                        }
                        Dimension notMainDimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                        if (notMainDimension == null) {
                            continue;
                        }
                        // 判断是否为可变维成员
                        if (Boolean.TRUE.equals(formulaMembPojo.isVariable())) {
                            Long dimensionIdLong = notMainDimension.getId();
                            // This match calls equals on each variable's number, so a variable
                            // with a null number would throw here.
                            EbPeriodvariable ebPeriodvariable = (EbPeriodvariable) LambdaUtils.getTarget(ebPeriodvariableList, item -> dimensionIdLong.equals(item.getDimensionidLong())
                                    && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                continue;
                            }
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    notMainDimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            memberQuoteDaoList.add(memberQuoteDao);
                            continue;
                        }
                        Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        // This reuses the variable from the main-dimension lookup. It is
                        // reassigned on each pass, so it no longer holds the main-dimension member
                        // afterwards.
                        member = modelCacheHelper.getMember(notMainDimension.getNumber(), _viewId, formulaMembPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    notMainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), _viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    }

                    //公式类型函数
                } else if ("function".equals(formulaPojo.getTypeString())) {
                    //如果是使用新的函数公式，应该使用新的类型，解析出具体的函数实体，然后将实体中需要保存的成员在返回
                    if(formulaPojo.isNewFun()) {
                        // The rule id is set on the formula before it is converted to a function
                        // object.
                        formulaPojo.setRuleId(ruleIdLong);
                        IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                        List<MemberQuoteDao> funQuoteList = iRuleFunction.genFunctionRefQuote(modelIdLong, businessModelIdLong, ruleIdLong, dimViewMap);
                        if (funQuoteList != null) {
                            memberQuoteDaoList.addAll(funQuoteList);
                        }
                    }

                    //其他老的函数公式
                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // IsChild is only handled when there are exactly six sub-formulas. Index 2
                        // must be the dimension, given as an "indivisible" token, and index 4 must
                        // be the member. Any other shape is skipped.
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        // The dimension lookup result is used without a null check. An unknown
                        // dimension number would throw at the next line.
                        Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                        Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, memberFormulaPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // Count needs at least six sub-formulas. Its dimension is at index 2, and
                        // every "member" entry from index 4 onward is treated as a member
                        // reference.
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }
                            String memberNumberString = memberFormulaPojo.getNumberString();
                            if (StringUtils.isBlank(memberNumberString)) {
                                continue;
                            }
                            // A member number here carries a trailing dot-separated suffix, which
                            // is stripped before the lookup. For example, "A100.x" gives "A100",
                            // and "A.B.x" gives "A.B". With no dot at all, the substring length
                            // becomes -1 and substring throws.
                            String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                            if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                continue;
                            }
                            String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);
                            Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                            Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, realMemberNumberString);
                            if (member != null) {
                                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                                memberQuoteDaoList.add(memberQuoteDao);
                            }
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString) || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString) || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        // The recognition functions always resolve their main members in the
                        // Account dimension. If the model has no Account dimension, accountDim is
                        // null and the getNumber call inside the loop throws.
                        Dimension accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null || !"member".equals(subFormulaPojo.getTypeString())) {
                                continue;
                            }
                            //取出公式成员主维度
                            Long viewId = IDUtils.toLong(subFormulaPojo.getViewIdString());
                            Member member = modelCacheHelper.getMember(accountDim.getNumber(), viewId, subFormulaPojo.getNumberString());
                            if (member != null) {
                                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        accountDim.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                                memberQuoteDaoList.add(memberQuoteDao);
                            }
                            //取出除外维度的成员
                            List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                            if (CollectionUtils.isEmpty(notMainMemberList)) {
                                continue;
                            }
                            // Unlike the "member" branch above, these entries get no null or
                            // numeric-id check and no variable-member handling.
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                Dimension dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                                if (dimension == null) {
                                    continue;
                                }
                                Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                member = modelCacheHelper.getMember(dimension.getNumber(), _viewId, formulaMembPojo.getNumberString());
                                if (member != null) {
                                    MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                    RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), _viewId, memberQuoteDao);
                                    memberQuoteDaoList.add(memberQuoteDao);
                                }
                            }
                        }
                    }
                }
            }
        }

        return memberQuoteDaoListList;
    }

    /**
     * 获取模型下所有规则中引用的成员集合，整理为成员引用关系集合
     *
     * @param ruleManageRowPojoList
     * @return
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {

        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            return null;
        }
        //规则和报表应用范围的成员集合
        List<MemberQuoteDao> scopeOfApplicationMemberQuoteDaoList = getScopeOfApplicationMemberQuoteDaoList(ruleManageRowPojoList);

        //规则表达式中的成员集合
        List<MemberQuoteDao> formulaMemberQuoteDaoList = getFormulaMemberQuoteDaoList(ruleManageRowPojoList);

        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();

        if (CollectionUtils.isNotEmpty(scopeOfApplicationMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(scopeOfApplicationMemberQuoteDaoList);
        }
        if (CollectionUtils.isNotEmpty(formulaMemberQuoteDaoList)) {
            memberQuoteDaoList.addAll(formulaMemberQuoteDaoList);
        }

        return memberQuoteDaoList;
    }


    /**
     * 保存
     * 先检查并重新组织规则，再汇总并保存规则相关数据
     *
     * @param ruleManageRowPojoList
     */
    public static void saveRuleManageRowPojoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // A null first argument is passed for the check step.
        checkAndReorganize(null, modelPojo);

        RuleGatherPojo ruleGatherPojo = getRuleGatherPojo(ruleManageRowPojoList);

        saveRuleGatherPojo(ruleGatherPojo);
    }

    /**
     * Builds every persisted form of the given rows: the rule objects, the formula-member objects,
     * the function-derived member objects, the function objects and the member quotes. All of them
     * are wrapped in a single audit model so each extractor reads the same rows.
     */
    public static RuleGatherPojo getRuleGatherPojo(List<RuleManageRowPojo> ruleManageRowPojoList) {
        RuleAuditPojo ruleAuditPojo = new RuleAuditPojo();
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);

        ruleAuditPojo.setModelPojo(modelPojo);

        List<DynamicObject> ruleDojList = getRuleDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojList = getFormulaMemberDynamicObjectList(ruleAuditPojo);
        List<DynamicObject> formulaMemberDojByFunction = getFormulaMemberDojByFunction(ruleAuditPojo);
        // getFunctionList is streamed directly, so this relies on it never being null once the
        // extractors above have run.
        List<DynamicObject> functionDojList = ruleAuditPojo.getFunctionList().stream().map(item -> item.toDynamicObj()).collect(Collectors.toList());

        List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(ruleAuditPojo);

        RuleGatherPojo ruleGatherPojo = new RuleGatherPojo();
        ruleGatherPojo.setRuleDojList(ruleDojList);
        ruleGatherPojo.setFormulaMemberDojList(formulaMemberDojList);
        ruleGatherPojo.setFormulaMemberDojByFunction(formulaMemberDojByFunction);
        ruleGatherPojo.setFunctionDojList(functionDojList);
        ruleGatherPojo.setMemberQuoteDaoList(memberQuoteDaoList);
        return ruleGatherPojo;
    }

    /**
     * Saves each non-empty group synchronously, in this order: rules, formula members, functions,
     * function-derived members. A null gather object is ignored.
     */
    public static void saveRuleGatherPojo(RuleGatherPojo ruleGatherPojo) {
        if (ruleGatherPojo == null) {
            return;
        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getRuleDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getRuleDojList().toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojList().toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFunctionDojList())) {
            SaveServiceHelper.save(ruleGatherPojo.getFunctionDojList().toArray(new DynamicObject[0]));

        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getFormulaMemberDojByFunction())) {
            SaveServiceHelper.save(ruleGatherPojo.getFormulaMemberDojByFunction().toArray(new DynamicObject[0]));
        }

        if (CollectionUtils.isNotEmpty(ruleGatherPojo.getMemberQuoteDaoList())) {
            // Member quotes are saved asynchronously on a shared pool through a dispatched service
            // call. That save may finish after this method returns, and its failures do not reach
            // the caller.
            EpmThreadPools.CommPools.execute(() -> {
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{ruleGatherPojo.getMemberQuoteDaoList()});
            });
        }
    }

    /**
     * Converts each member in order, one DTO per member. Passing no members yields an empty list,
     * and a null array throws.
     */
    public static List<FormulaMemberDto> getFormulaMemberDtoList(IModelCacheHelper modelCacheHelper, Member... memberArray) {
        List<FormulaMemberDto> formulaMemberDtoList = new ArrayList<>(10);
        for (Member member : memberArray) {
            FormulaMemberDto formulaMemberDto = memberToFormulaMemberDto(member, modelCacheHelper);
            formulaMemberDtoList.add(formulaMemberDto);
        }
        return formulaMemberDtoList;
    }

    public static FormulaMemberDto memberToFormulaMemberDto(Member member, IModelCacheHelper modelCacheHelper) {
        FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
        formulaMemberDto.setId(member.getId());
        formulaMemberDto.setNumber(member.getNumber());
        formulaMemberDto.setLongNumber(member.getLongNumber());
        formulaMemberDto.setName(member.getName());
        formulaMemberDto.setDimNumber(member.getDimension().getNumber());
        formulaMemberDto.setDimShortNumber(member.getDimension().getShortNumber());
        // Only view members get view fields. Plain members leave the view id and view number
        // unset.
        if ((Object) member instanceof ViewMember) {
            Long viewId = ((ViewMember) (Object) member).getViewId();
            formulaMemberDto.setViewId(viewId);
            formulaMemberDto.setViewNumber(getViewNumber(modelCacheHelper, formulaMemberDto.getDimNumber(), viewId));
        }
        return formulaMemberDto;
    }
}
