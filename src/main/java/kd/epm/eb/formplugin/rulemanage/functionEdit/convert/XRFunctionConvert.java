/*
 * Converts a two-pair function between the editor's token list (a FormulaPojo whose sub-list holds
 * one token per argument and separator) and a RuleFunction whose allVals map stores two
 * dimension/member pairs. convertToFunction reads the tokens by position, and convertToFormulaPojo
 * appends them back in the same order. convertToFormulaPojo also records where the second
 * dimension landed, because either member slot may hold a nested function that expands to several
 * tokens. A nested function is stored as JSON under the member key, with a
 * "childIsFun"/"childIsFun2" flag. getReplaceValMap reads those flags to choose how each slot's
 * values are rewritten.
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

public class XRFunctionConvert implements IFunctionConvert {

	/**
	 * Rebuilds the stored values from the token list. The fixed indexes follow the order
	 * convertToFormulaPojo appends tokens: function name, "(", dimension, ",", member.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>();
		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		// 维度
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);
		// 成员
		FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
		// The nested function is converted recursively and saved as JSON under the member key. The
		// "childIsFun" flag tells convertToFormulaPojo and getReplaceValMap to parse that value as
		// a function rather than treat it as a member number.
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun", "true");
			allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childFun));
		} else {
			String memberNumber = memberFormulaPojo.getNumberString();
			allValues.put(FunctionItemEnum.DIMEMBER.getKey(), memberNumber);
			
			// The view number is saved alongside the member number so convertToFormulaPojo can
			// resolve the member in the same dimension view, via the "allvals_view_number" key.
			allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
		}

		// 维度二
		Integer dimension2Index = functionFormulaPojo.getDimension2Index();
		FormulaPojo dimensionFormulaPojo2 = subFormulaPojoList.get(dimension2Index);
		String dimNumber2 = dimensionFormulaPojo2.getNumberString();
		allValues.put(FunctionItemEnum.DIMENSIONLIST2.getKey(), dimNumber2);
		// 成员二
		FormulaPojo memberFormulaPojo2 = subFormulaPojoList.get(dimension2Index + 2);
		
		// Mirrors the first member slot, using the "childIsFun2" flag and the DIMEMBER2 key.
		if (functionFormulaPojo.getChildFormulaPojo2() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo2();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun2", "true");
			allValues.put(FunctionItemEnum.DIMEMBER2.getKey(), SerializationUtils.toJsonString(childFun));
		} else {
			String memberNumber = memberFormulaPojo2.getNumberString();
			allValues.put(FunctionItemEnum.DIMEMBER2.getKey(), memberNumber);
			
			allValues.put("allvals_view_number_2", memberFormulaPojo2.getViewNumberString());
		}

		ruleFunction.setAllVals(allValues);

		return ruleFunction;
	}

	/**
	 * Produces the editor token list from the stored values, in the order convertToFunction
	 * expects. Each argument becomes a token, and each separator is added through
	 * RuleJsUtils.getTextFormulaPojoList.
	 */
	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();

		FormulaPojo functionFormulaPojo = new FormulaPojo();
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");
		functionFormulaPojo.setNewFun(true);// 启用新版函数编辑功能
		functionFormulaPojo.setToolEnumKeyString(functionName);
		functionFormulaPojo.setKeyString(functionKey);
		functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

		List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

		// 函数名
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		// The function-name token carries the callback that reopens the function editor, and its
		// text is the function name prefixed with "@".
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);
		// (
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		Map<String, Object> allValues = ruleFunction.getAllVals();
		// 维度
		String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
		// The stored dimension number must exist in the model cache, because its name, id and
		// number are read from the result without a null check.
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
		// 成员
		Long modelId = modelCacheHelper.getModelobj().getId();
		// A nested function is parsed back from JSON, converted recursively, and its tokens are
		// spliced inline. It is also kept as the child pojo so that convertToFunction can find it
		// through getChildFormulaPojo.
		if (allValues.containsKey("childIsFun")) {
			String funStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);

			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());

		} else {
			String memberNumber = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
			// Resolves the view from the saved "allvals_view_number" entry, passing an empty map
			// along with the model and dimension ids. The member is then looked up within that
			// view.
			Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId, dimension.getId());
			Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
			memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
			// If the member is not found in that view, the token keeps only its uuid, view id,
			// view number and type, with no name or number.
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
		// ,
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// 维度二
		String dimNumber2 = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
		Dimension dimension2 = modelCacheHelper.getDimension(dimNumber2);
		FormulaPojo dimensionFormulaPojo2 = new FormulaPojo();
		dimensionFormulaPojo2.setTypeString("indivisible");
		dimensionFormulaPojo2.setValueString(dimension2.getName());
		dimensionFormulaPojo2.setIdString(dimension2.getId().toString());
		dimensionFormulaPojo2.setNumberString(dimension2.getNumber());
		dimensionFormulaPojo2.setShowNumberString(dimension2.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo2);
		// Records the second dimension's position so convertToFunction can locate it. The position
		// is size minus one because the token was just appended.
		functionFormulaPojo.setDimension2Index(subFormulaPojoList.size() - 1);
		// ,
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// 成员二
		if (allValues.containsKey("childIsFun2")) {
			String funStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo2(childFormulaPojo);

			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());

		} else {
			String memberNumber = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
			Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber2, Collections.emptyMap(), "allvals_view_number_2", modelId,
					dimension2.getId());
			Member member = modelCacheHelper.getMember(dimNumber2, viewId, memberNumber);
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
			memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber2, viewId));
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
		// )
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

	/**
	 * Rewrites the stored values through RuleFunctionReplaceHelper and returns the same map. Each
	 * dimension is replaced first because the returned number is what its member replacement uses.
	 * A nested function slot is rewritten with replaceFunction instead of the member and
	 * view-number replacements.
	 */
	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
		String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMEMBER.getKey());
		} else {
			RuleFunctionReplaceHelper.replaceDimmember(erpRuleReplacePojo, allValues, dimensionNumberString);
			RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
		}
		// The second pair uses the overloads that take explicit keys, so it reads and writes
		// DIMENSIONLIST2, DIMEMBER2, "childIsFun2" and "allvals_view_number_2" rather than the
		// default first-pair keys.
		String dimensionNumberString2 = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMENSIONLIST2.getKey());
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues, "childIsFun2")) {
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMEMBER2.getKey());
		} else {
			RuleFunctionReplaceHelper.replaceDimmember(erpRuleReplacePojo, allValues, dimensionNumberString2, FunctionItemEnum.DIMEMBER2.getKey());
			RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues, "allvals_view_number_2");
		}
		
		return allValues;
	}

}
