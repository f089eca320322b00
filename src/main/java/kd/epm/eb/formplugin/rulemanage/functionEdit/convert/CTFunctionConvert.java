/*
 * Converts a rule function that takes one dimension and a list of member-and-range arguments
 * between its formula token form and its value map, in both directions. convertToFunction reads
 * the dimension token and the member tokens. It resolves each member through the model cache and
 * the dimension's view map, then stores the dimension number, a Base64-serialized MemberCondition
 * list and a view number under the keys "dimensionlist", "dimmemberrange" and
 * "allvals_view_number". convertToFormulaPojo reads the same keys back to rebuild the token list
 * as function name, "(", dimension, ",", members separated by commas, ")". getReplaceValMap hands
 * the same keys to a helper for substitution.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

public class CTFunctionConvert implements IFunctionConvert {
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
        Long modelId = modelCacheHelper.getModelobj().getId();

        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        Map<String, Object> allValues = new HashMap<>();

        // The fixed indexes below assume the layout that convertToFormulaPojo builds: the
        // dimension is the third token and the member tokens start at the fifth. Separator tokens
        // in that tail are skipped by the type check on each token.
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // 维度
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);

        // 所属方案
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        Map<Long/*维度ID*/, Map<String, Long/*方案ID*/>> dimViewMap = instance.queryDimViewMap(modelId);
        // The map is null when the dimension has no entry in the model's view map. Every member
        // then falls back to view id 0.
        Map<String, Long> viewMap = dimViewMap.get(dimension.getId());

        List<MemberCondition> memberConditionList = new ArrayList();
        for (int i=4; i<subFormulaPojoList.size(); i++) {
            FormulaPojo formulaPojo = subFormulaPojoList.get(i);
            if("member".equals(formulaPojo.getTypeString())) {
                String memberNumber = formulaPojo.getNumberString();
                // Only the first and last dot-separated segments are used. For a token number such
                // as "1001.R", the member number is "1001" and the range number is "R".
                String[] split = memberNumber.split("\\.");
                String memNumber = split[0];
                String rangeNumber = split[split.length - 1];
                RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);
                String viewNumberString = formulaPojo.getViewNumberString();
                // A view number missing from the map also resolves to 0, so the member lookup
                // below uses view 0 in that case.
                Long viewId = viewMap == null ? 0L : viewMap.getOrDefault(viewNumberString, 0L);
                // A number absent from the cache yields no member, and the token is skipped.
                Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                if (member == null) {
                    continue;
                }
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(IDUtils.toString(member.getId()));
                memberCondition.setName(member.getName());
                memberCondition.setNumber(member.getNumber());
                // The range is stored as its index text. convertToFormulaPojo turns it back into a
                // RangeEnum with getRangeByVal.
                memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
                memberCondition.setViewId(IDUtils.toString(viewId));
                memberCondition.setViewNumber(viewNumberString);
                memberConditionList.add(memberCondition);
            }
        }
        // The list is serialized even when it is empty, so this key is always present for the
        // reverse conversion to read.
        allValues.put("dimmemberrange",SerializationUtils.serializeToBase64(memberConditionList));

        // Only the first condition's view is recorded. The emptiness check keeps get(0) from
        // failing when no member was resolved.
        if(CollectionUtils.isNotEmpty(memberConditionList)) {
            String viewId = memberConditionList.get(0).getViewId();
            allValues.put("allvals_view_number", RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewId)));
        }

        ruleFunction.setAllVals(allValues);
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();

        // 函数
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
        // 函数上色
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        // (
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllVals();

        // 维度
        String dimNumber = (String) allValues.get("dimensionlist");
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);
        // ,
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        //维度成员[成员1.范围,成员2.范围]
        String memberNumber = (String) allValues.get("dimmemberrange");
        // The cast is unchecked; the list is expected to be the same MemberCondition list that
        // convertToFunction serialized.
        List<MemberCondition> memberConditionList = (List) SerializationUtils.deSerializeFromBase64(memberNumber);

        Long modelId = modelCacheHelper.getModelobj().getId();
        DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
        Map<Long/*维度ID*/, Map<String, Long/*方案ID*/>> dimViewMap = instance.queryDimViewMap(modelId);
        Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
        for (MemberCondition memberCondition : memberConditionList) {
            // The view id is resolved again from the stored view number rather than taken from the
            // stored view id, so it follows the current view map. An unknown view number gives 0,
            // the same rule convertToFunction uses.
            Long viewId = viewMap == null ? 0L : viewMap.getOrDefault(memberCondition.getViewNumber(), 0L);
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberCondition.getNumber());

            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
            memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
            // When the member is no longer in the cache, the token is still added, carrying only
            // its view fields and type. Its value, number and member fields stay unset.
            if (member != null) {
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));

                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setMainMemberNumberString(member.getNumber());
                memberFormulaPojo.setValueString(member.getName() + "." + rangeEnum.getName());
                memberFormulaPojo.setNumberString(member.getNumber() + "." +  rangeEnum.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber() + "." +  rangeEnum.getNumber());
            }
            memberFormulaPojo.setTypeString("member");
            subFormulaPojoList.add(memberFormulaPojo);
            // A comma is appended after every member so that the trailing one can be dropped after
            // the loop.
            subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        }
        // This drops the last token added, which is the trailing comma if the separator is a
        // single token. With an empty condition list, it removes the comma that follows the
        // dimension token instead.
        subFormulaPojoList.remove(subFormulaPojoList.size()-1);
        // )
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        return functionFormulaPojo;
    }

    @Override
    public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
        // The dimension is replaced first because its resulting number is passed into the
        // member-range replacement. The allValues map is changed in place and then returned.
        String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
        RuleFunctionReplaceHelper.replaceDimmemberrange(erpRuleReplacePojo, allValues, dimensionNumberString);
        RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
        return allValues;
    }
}
