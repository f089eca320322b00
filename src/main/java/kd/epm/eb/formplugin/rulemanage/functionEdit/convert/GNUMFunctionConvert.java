/*
 * Converts a rule function that takes a dimension and either a member or a nested function. It
 * converts in both directions between the editor's FormulaPojo tree and a RuleFunction whose
 * values sit in an allVals map. convertToFormulaPojo lays the sub-entries out as function name,
 * "(", dimension, ",", the member or the nested function's own entries, then ")".
 * convertToFunction reads the dimension and member back by position from that layout. A nested
 * function is stored as JSON under the member key with a "childIsFun" marker, and each direction
 * converts it recursively through RuleJsUtils.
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

public class GNUMFunctionConvert implements IFunctionConvert {


    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper iCache, FormulaPojo functionFormulaPojo) {
        // The factory picks the function object by the tool enum key; the key and display text are
        // then copied over from the pojo.
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        Map<String, Object> allValues = new HashMap<>();

        //维度
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // Index 2 is the dimension entry in the name, "(", dimension layout, and only its number
        // is stored, not its display name.
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);
        //成员/或数控函数
        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
        //是否存在子公式, 存在，则是函数， 不存在，则是成员
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            // With a nested function the sub list holds the child's expanded entries rather than a
            // single member at index 4, so the child is taken from getChildFormulaPojo and
            // converted recursively instead.
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            //新子函数
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(iCache, childFormulaPojo);
            // convertToFormulaPojo only checks whether this key is present (containsKey), so the
            // stored value itself is not read there.
            allValues.put("childIsFun", "true");
            // The child is kept as a JSON string under the member key, and convertToFormulaPojo
            // rebuilds it with RuleFunctionFactory.fromJsonString.
            allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childFun));
        } else {
            //维度成员
            String memberNumber = memberFormulaPojo.getNumberString();
            allValues.put(FunctionItemEnum.DIMEMBER.getKey(), memberNumber);
            // The view number is stored with the member number so that the same dimension view can
            // be resolved when the member is looked up again.
            allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
        }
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
        functionFormulaPojo.setNewFun(true);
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
        // The "@" prefix marks the function-name entry, which also names showFunctionEditPage as
        // its callback.
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        //维度
        Map<String, Object> allValues = ruleFunction.getAllVals();
        // The dimension number must resolve in the model cache, because the dimension is
        // dereferenced below without a null check.
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // 获取维度
        Dimension dimension = iCache.getDimension(dimNumber);

        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        //成员/或数控函数
        if (allValues.containsKey("childIsFun")) {
            // Nested case: the JSON under the member key becomes a RuleFunction and then a
            // FormulaPojo. That FormulaPojo is kept as the child, and its sub-entries are spliced
            // in between "," and ")" in place of a member entry.
            String funStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(iCache, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
            // 添加子公式
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());

        } else {
            String memberNumber = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
            // The model id, the dimension id and the "allvals_view_number" key into allValues are
            // passed to getDimensionViewId to decide which view the member number is looked up in.
            Long modelId = iCache.getModelobj().getId();
            // 获取维视图
            Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId, dimension.getId());
            //根据成员编码 获取成员
            Member member = iCache.getMember(dimNumber, viewId, memberNumber);

            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
            memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(iCache, dimNumber, viewId));
            // When the member number is not found, the entry keeps only its uuid, view id, view
            // number and "member" type, with no name or number.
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

    /**
     * 编码替换
     */
    @Override
    public  Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues){
        //1. 维度编码替换
        String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
        //2.成员/或数控函数编码替换
        if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
            RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMEMBER.getKey());  //子函数中的编码的替换
        } else {
            // The dimension number returned by step 1 is passed in here, so the member is matched
            // against the replaced dimension; step 1 must therefore run first.
            RuleFunctionReplaceHelper.replaceDimmember(erpRuleReplacePojo, allValues, dimensionNumberString);
            RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
        }
        // The map that was passed in is returned, and getReplaceRuleFunction sets it back on the
        // function when it is not empty.
        return allValues;
    }




}
