/*
 * Converts an attribute-selection rule function between two forms: the editor's token list
 * (FormulaPojo) and a value map held by an IRuleFunction. convertToFunction reads the dimension,
 * attribute and attribute-value numbers from fixed token positions into that map.
 * convertToFormulaPojo rebuilds the token list from the map in the order name, "(", dimension,
 * ",", attribute, ",", value, ")", using the model cache for display names. getReplaceValMap
 * rewrites codes in the map in a fixed order, and the new attribute code returned by the attribute
 * step feeds the attribute-value step.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;

//属性选中
public class IAFunctionConvert implements IFunctionConvert {

    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper iCache, FormulaPojo functionFormulaPojo) {
        // The concrete function is chosen by the tool enum key; convertToFormulaPojo fills that
        // key from the function name, so the two methods round-trip the same function type.
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        // Each of the three entries is keyed by a FunctionItemEnum key and holds a number string,
        // never a display name.
        Map<String, Object> allValues = new HashMap<>(16);
        //维度
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // The dimension is found at a fixed index 2; the attribute and its value are counted from
        // the end.
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        // The number is stored rather than the shown name because convertToFormulaPojo resolves it
        // again through iCache.getDimension.
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);
        //属性
        FormulaPojo attribute = subFormulaPojoList.get(subFormulaPojoList.size()-4);
        // Both reads count back from the end of the list, so the number of tokens before them does
        // not matter. For a list of 8 entries, the attribute comes from index 4 and its value from
        // index 6.
        allValues.put(FunctionItemEnum.ATTRIBUTE.getKey(),attribute.getNumberString());
        //属性值
        FormulaPojo attributeVal = subFormulaPojoList.get(subFormulaPojoList.size()-2);
        allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), attributeVal.getNumberString());
        // The map built here replaces the function's whole value set.
        ruleFunction.setAllVals(allValues);
        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper iCache, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        // A fresh id is generated on every call, so converting the same function twice gives
        // tokens with different ids.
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
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        //(
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllVals();
        //维度
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // The stored dimension number is resolved through the model cache. The token then shows
        // the dimension name while keeping its id and number for the reverse conversion.
        Dimension dimension = iCache.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);
        //,
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        //属性
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(iCache.getModelobj().getId());
        String attribute = (String) allValues.get(FunctionItemEnum.ATTRIBUTE.getKey());
        // The property is looked up by dimension number plus attribute number. Its name is shown
        // on the token and its number is kept for convertToFunction.
        CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
        List<FormulaPojo> propertyTextFormulaPojoList = RuleJsUtils.getTextFormulaPojoList(property.getName(), property.getNumber(), property.getNumber());
        subFormulaPojoList.addAll(propertyTextFormulaPojoList);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        //属性值
        String attributeVal = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        // The value lookup needs all three numbers, because the same value number can only be
        // resolved within one attribute of one dimension.
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeVal);
        // An unknown property value keeps its stored number as its token, so the end-relative
        // indexes still hold if the result is converted back.
        if (propertyValue != null) {
            // The property's number is passed as the third argument in both branches, tying the
            // value token to its attribute.
            subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(propertyValue.getName(), propertyValue.getNumber(), property.getNumber()));

        } else {
            subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(attributeVal, attributeVal, property.getNumber()));
        }

        //)
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        return functionFormulaPojo;
    }

    /**
     * 编码替换
     */
    @Override
    public  Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues){
        //1. 维度编码替换
        RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
        //2.属性编码替换
        String newattributeString = RuleFunctionReplaceHelper.replaceAttribute(erpRuleReplacePojo, allValues);
        //3. 属性值编码替换
        RuleFunctionReplaceHelper.replaceAttributeValue(erpRuleReplacePojo, allValues, newattributeString);
        //4.视图编码替换
        RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);

        // The helpers receive the caller's map itself, and this same instance is returned rather
        // than a new one.
        return allValues;
    }


}
