/*
 * Converts a rule function that takes a dimension and a single member between the editor's
 * FormulaPojo tree and a RuleFunction's allVals map. The values are stored under the literal keys
 * "dimensionlist", "dimmember" and "allvals_view_number". convertToFormulaPojo lays out function
 * name, "(", dimension, ",", member, ")" and resolves display names through the model cache and a
 * dimension view. convertToFunction reads the dimension and member back at indices 2 and 4 of that
 * layout. getReplaceValMap rewrites the dimension code first and hands the result to the member
 * replacement.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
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

public class ICFunctionConvert implements IFunctionConvert {


    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper iCache, FormulaPojo functionFormulaPojo) {
        // The factory picks the function object by the tool enum key; the key and display text are
        // copied from the pojo.
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        Map<String, Object> allValues = new HashMap<>();

        //维度
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // Index 2 is the dimension entry after the function name and "("; only its number is
        // stored.
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);
        //维度成员
        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
        // Index 4 is the entry after ","; no nested function is considered here, so that entry is
        // always read as a member.
        String memberNumber = memberFormulaPojo.getNumberString();
        allValues.put("dimmember", memberNumber);
        // The view number is saved so that convertToFormulaPojo can resolve the same dimension
        // view for the member lookup.
        allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
        ruleFunction.setAllVals(allValues);
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper iCache, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        //子公式
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
        //函数名
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        //维度
        Map<String, Object> allValues = ruleFunction.getAllVals();
        // This literal key must match the one written in convertToFunction.
        String dimNumber = (String) allValues.get("dimensionlist");
        // 获取维度
        Dimension dimension = iCache.getDimension(dimNumber);

        // The dimension must exist in the cache, because its name and id are read here without a
        // null check.
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        //维度成员
        String memberNumber = (String) allValues.get("dimmember");
        // The model id, the dimension id and the "allvals_view_number" key into allValues go to
        // getDimensionViewId, which picks the view the member number is looked up in.
        Long modelId = iCache.getModelobj().getId();
        // 获取维视图
        Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId, dimension.getId());
        //根据成员编码 获取成员
        Member member = iCache.getMember(dimNumber, viewId, memberNumber);

        FormulaPojo memberFormulaPojo = new FormulaPojo();
        memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
        memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(iCache, dimNumber, viewId));
        // When the member is not found, the entry keeps only its uuid, view id, view number and
        // "member" type, with no name or number.
        if (member != null) {
            memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
            memberFormulaPojo.setMainMemberNumberString(member.getNumber());
            memberFormulaPojo.setValueString(member.getName());
            memberFormulaPojo.setNumberString(member.getNumber());
            memberFormulaPojo.setShowNumberString(member.getShowNumber());
        }
        memberFormulaPojo.setTypeString("member");
        subFormulaPojoList.add(memberFormulaPojo);
        // Closing ")" ends the fixed six-part layout that convertToFunction indexes into.
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        return functionFormulaPojo;
    }


    /**
     * 编码替换
     */
    @Override
    public  Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues){
        //1. 维度编码替换
        String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);

        //2. 维度成员编码替换
        RuleFunctionReplaceHelper.replaceDimmember(erpRuleReplacePojo, allValues, dimensionNumberString);
        //3. 视图编码替换
        RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);

        // Step 2 uses the dimension number returned by step 1, so step 1 must run first. The map
        // that was passed in is returned.
        return allValues;
    }


}
