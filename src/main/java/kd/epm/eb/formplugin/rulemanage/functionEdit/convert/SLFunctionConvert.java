/*
 * Converts a function whose arguments are a dimension and a member of that dimension, in both
 * directions between editor tokens and a RuleFunction value map. The member argument is either a
 * plain member or a nested function held as the token's child formula. Values are shared under
 * these keys: "dimensionlist" holds the dimension number. "dimmember" holds either the member
 * number or the nested function as JSON, with "childIsFun" marking the nested case.
 * "allvals_view_number" holds the member's view. convertToFormulaPojo looks up names and ids again
 * from the model cache, and getReplaceValMap replaces the dimension before the member so the
 * member lookup can use the new dimension number.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

public class SLFunctionConvert implements IFunctionConvert {

    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        Map<String, Object> allValues = new HashMap<>();
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

        // 维度在位置 2，成员在位置 4
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        // Only the dimension number is stored; its name and id are looked up again from the model
        // cache when the tokens are rebuilt.
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);

        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
        // The presence of a child formula decides the branch. When it is present, the member token
        // at position 4 is not read.
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);

            allValues.put("childIsFun", "true");
            // The nested function is serialized to JSON in the same "dimmember" slot a member
            // number would use, and "childIsFun" tells the reverse conversion which one it is.
            allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
        } else {
            String memberNumber = memberFormulaPojo.getNumberString();
            allValues.put("dimmember", memberNumber);
            // The view number is kept so the rebuild can find the member in the same dimension
            // view.
            allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
        }

        ruleFunction.setAllVals(allValues);
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(true);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllVals();
        String dimNumber = (String) allValues.get("dimensionlist");
        // The stored dimension number must exist in the model; if the lookup returns null, the
        // calls below throw NullPointerException.
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // Only the presence of the key is tested, so any value under "childIsFun" selects the
        // nested-function branch.
        if (allValues.containsKey("childIsFun")) {
            String funStr = (String) allValues.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);

            // The nested function's sub-tokens are copied inline for display. It is also kept as
            // the child formula, which is where convertToFunction looks for it.
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            String memberNumber = (String) allValues.get("dimmember");
            Long modelId = modelCacheHelper.getModelobj().getId();
            // The view id is resolved from the stored "allvals_view_number", the model id and the
            // dimension id, and no extra view mapping is passed.
            Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId, dimension.getId());
            // If no member matches this number in this view, the token keeps only its uuid, view
            // and "member" type, with no name or number.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
            memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
            if (member != null) {
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setMainMemberNumberString(member.getNumber());
                memberFormulaPojo.setValueString(member.getName());
                memberFormulaPojo.setNumberString(member.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber());
            }
            memberFormulaPojo.setTypeString("member");
            subFormulaPojoList.add(memberFormulaPojo);
        }

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        return functionFormulaPojo;
    }

    @Override
    public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
        String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
        if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
            RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMEMBER.getKey());
        } else {
            // The dimension number returned by the dimension replacement is passed on, so the
            // member is matched against the replaced dimension before its view number is updated.
            RuleFunctionReplaceHelper.replaceDimmember(erpRuleReplacePojo, allValues, dimensionNumberString);
            RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
        }
        return allValues;
    }
}
