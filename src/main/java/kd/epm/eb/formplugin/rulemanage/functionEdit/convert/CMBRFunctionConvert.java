/*
 * Converts a rule function whose only argument is a dimension. It maps between the editor's token
 * list (function head, "(", dimension token, ")") and a RuleFunction that stores just the
 * dimension number under dimensionlist. convertToFunction reads token index 2, and
 * convertToFormulaPojo looks that number up in the model cache to rebuild the tokens.
 * getReplaceValMap rewrites the dimension and the view number.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;

/**
 * Unlike CHDFunctionConvert there is no member argument, so convertToFunction writes no dimmember,
 * member number or view number.
 */
public class CMBRFunctionConvert implements IFunctionConvert {

	/**
	 * 将formulaPojo转换为IRuleFunction
	 *
	 * @see IRuleFunction
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<String, Object>();
		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		// 第一个参数 维度
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		// Only the number of the token at index 2 is read; the dimension's name and id are fetched
		// again when tokens are rebuilt.
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put("dimensionlist", dimNumber);

		// The attached map holds only dimensionlist, so no other setting from the incoming pojo is
		// carried over.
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

		// 构建subFormulaPojoList数据
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		// 取出所有设置的值
		Map<String, Object> allValues = ruleFunction.getAllVals();

		// 构建维度数据
		String dimNumber = (String) allValues.get("dimensionlist");
		// The number must resolve to a dimension, since its name and id are read right after.
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		// The dimension is an indivisible token like the head but has no callback name, and the
		// closing bracket follows it directly.
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo,
			Map<String, Object> allValues) {
		// The dimension is replaced before the view number. The number returned by
		// replaceDimensionlist is not used, because there are no members to resolve against it.
		RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
		RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
		return allValues;
	}

}
