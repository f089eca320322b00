package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.rule.RuleHelper;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekCartPageTypeEnum;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;

public class RuleUtils {

    /**
     * This is the default config stored with a new rule: no paging, a custom page value of 1, and
     * the cart page set to the one-million option.
     */
    public static String getRuleDefinedConfigString() {
        RuleDefinedConfig ruleDefinedConfig = new RuleDefinedConfig();
        ShrekPageTypeConfig shrekPageTypeConfig = new ShrekPageTypeConfig();
        shrekPageTypeConfig.setShrekPageType(ShrekPageTypeEnum.NOT_PAGE.getValue());
        shrekPageTypeConfig.setCustomShrekPage(1);
        shrekPageTypeConfig.setCustomShrekCartPage(ShrekCartPageTypeEnum.ONE_MILLION.getValue());
        ruleDefinedConfig.setShrekPageTypeConfig(shrekPageTypeConfig);
        return SerializationUtils.toJsonString(ruleDefinedConfig);
    }

    public static List<FormulaCondition> getFormulaConditionList(IModelCacheHelper modelCacheHelper, List<RuleRangePojo> ruleRangePojoList) {
        List<FormulaCondition> formulaConditionList = new ArrayList<>(ruleRangePojoList.size());
        for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
            Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
            FormulaCondition formulaCondition = new FormulaCondition();
            formulaCondition.setDimension(dimension.getId());
            String dimensionNumber = dimension.getNumber();
            formulaCondition.setDimensionNumber(dimensionNumber);
            formulaCondition.setDimShortNumber(dimension.getShortNumber());
            // Each range becomes one condition; an unknown dimension number makes getDimension
            // return nothing, and dimension.getId() then fails.
            formulaCondition.setMemberList(new ArrayList<>(16));

            // A null result leaves the member list empty rather than failing.
            List<MemberCondition> memberConditionList = getMemberConditionList(ruleRangePojo, ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, null);
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                formulaCondition.getMemberList().addAll(memberConditionList);
            }

            // Excluded members go into the same list as included ones, after them, and are told
            // apart only by the remove flag.
            List<MemberCondition> removeMemberConditionList = getMemberConditionList(ruleRangePojo, ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, null);
            if (removeMemberConditionList != null && !removeMemberConditionList.isEmpty()) {
                removeMemberConditionList.forEach(item -> {
                    if (item != null) {
                        item.setRemoveBoolean(true);
                    }
                });
                formulaCondition.getMemberList().addAll(removeMemberConditionList);
            }

            formulaConditionList.add(formulaCondition);
        }
        return formulaConditionList;
    }

    public static List<DynamicObject> getFormulaMemberDynamicObjectList(RuleAuditPojo ruleAuditPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return new ArrayList<>();
        }

        List<DynamicObject> formulaMemberDynamicObjectList = new ArrayList<>(16);

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            // Read-only rows and rows without formulas produce no records, so a model with only
            // such rows returns an empty list, the same as when there are no rows at all.
            if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                // Only formulas of type "member" produce a row; constants, operators and other
                // tokens are skipped, but they still count in the index i, so a left formula that
                // is not a member yields no row marked '1'.
                if (!"member".equals(formulaPojo.getTypeString())) {
                    continue;
                }
                // The record is added to the result before its fields are set, so it is returned
                // even if a later step fails for this formula.
                DynamicObject bizruleformulaaccDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizrulesetacc");
                formulaMemberDynamicObjectList.add(bizruleformulaaccDynamicObject);
                bizruleformulaaccDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
                bizruleformulaaccDynamicObject.set("memberkey", formulaPojo.getKeyString());
                bizruleformulaaccDynamicObject.set("ruleid", ruleIdLong);
                // 公式成员，关联主成员ID
                bizruleformulaaccDynamicObject.set("memberid", ObjUtils.getLong(formulaPojo.getMainMemberIdString()));
                bizruleformulaaccDynamicObject.set("aggtype", formulaPojo.getAggType());
                bizruleformulaaccDynamicObject.set("periodshift", formulaPojo.getPeriodShift());
                // The first formula of a row is always the left side of the rule; any later
                // formula of type member is a right side, and its dependence on the left comes
                // from the formula's own flag.
                if (i == 0) {
                    bizruleformulaaccDynamicObject.set("isleft", '1');  // 表示为规则左公式
                } else {
                    if (Boolean.TRUE.equals(formulaPojo.getNeedDependBoolean())) {
                        bizruleformulaaccDynamicObject.set("isleft", '0');  // 表示为规则右公式,需依赖左公式
                    } else {
                        bizruleformulaaccDynamicObject.set("isleft", '2');  // 表示为规则右公式,不需要依赖左公式
                    }
                }
                // Only a view id parsed from each formula's own view string is used below; the
                // views this call returns are not read, so dropping it changes nothing here unless
                // the call has side effects on the cache.
                modelCacheHelper.getViewsByBusModel( ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                List<FormulaMemberDto> formulaMemberDtoList = LambdaUtils.get(() -> {
                    Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                    Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(), viewId, formulaPojo.getNumberString());
                    // The main member becomes the first element of the list, and the other members
                    // are appended after it in their given order.
                    return RuleUtils.getFormulaMemberDtoList(modelCacheHelper, Lists.newArrayList(member).toArray(new Member[0]));
                });


                List<FormulaMembPojo> notMainMemberIdStringList =  formulaPojo.getNotMainMemberList();
                if (CollectionUtils.isNotEmpty(notMainMemberIdStringList)) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberIdStringList) {
                        // Variable members are not looked up in the model cache; their number,
                        // name and id are copied as given, with the flag marking them as
                        // variables.
                        if (!formulaMembPojo.isVariable()) {
                            Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewId,
                                formulaMembPojo.getNumberString());
                            formulaMemberDtoList.add(RuleUtils.memberToFormulaMemberDto(member, modelCacheHelper));
                        } else {
                            FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
                            formulaMemberDto.setVariable(true);
                            formulaMemberDto.setYearOffsetVar(formulaMembPojo.isYearOffsetVar());
                            formulaMemberDto.setDimNumber(formulaMembPojo.getDimNumber());
                            formulaMemberDto.setId(ObjUtils.getLong(formulaMembPojo.getMemberIdString()));
                            formulaMemberDto.setNumber(formulaMembPojo.getNumberString());
                            formulaMemberDto.setName(formulaMembPojo.getNameString());
                            formulaMemberDtoList.add(formulaMemberDto);
                        }
                    }
                }
                // All members, main member first, are stored as one JSON array on the record.
                bizruleformulaaccDynamicObject.set("dimenstionjsonfix", SerializationUtils.toJsonString(formulaMemberDtoList));
            }
        }
        return formulaMemberDynamicObjectList;
    }

    public static void checkAndReorganize(OpenRulePojo openRulePojo, ModelPojo modelPojo){
        // The model id is taken from the first row only, so the list must hold at least one row,
        // and all rows are assumed to share that model.
        Long modelIdLong = ObjUtils.getLong(modelPojo.getRuleManageRowPojoList().get(0).getModelIdLongString());
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(modelIdLong);
        checkAndReorganize(openRulePojo, modelPojo, ebPeriodvariableList);
    }

}
