/*
 * Converts an ACT rule function between the editor's positional token list and a RuleFunction
 * allVals map. The map holds a dimension number, one member number or a nested function, a view
 * number and an integer level. The token layout is name, (, dimension, comma, member, comma,
 * level, ). convertToFunction reads that layout by index, and convertToFormulaPojo writes it in
 * the same order. getReplaceValMap rewrites a stored map in place and passes the replaced
 * dimension number on to the member replacement.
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
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

public class ACTFunctionConvert implements IFunctionConvert {

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>(16);

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put("dimensionlist", dimNumber);

		// This token is read before the branch but used only when there is no nested function.
		// With a child, index 4 holds the child's first spliced token instead.
		FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
		// A nested function is taken from the attached child pojo, stored as JSON under dimmember,
		// and flagged with childIsFun for the reverse conversion.
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);

			allValues.put("childIsFun", "true");
			allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
		} else {
			// Only the member number and view number are stored; convertToFormulaPojo looks the
			// member up again from them.
			String memberNumber = memberFormulaPojo.getNumberString();
			allValues.put("dimmember", memberNumber);
			allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
		}

		FormulaPojo levelFormulaPojo = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
		// The level text is converted to an Integer. convertToFormulaPojo casts it back with
		// (Integer), so the stored value must stay an Integer.
		Integer level = Convert.toInt(levelFormulaPojo.getValueString());
		allValues.put(FunctionItemEnum.LEVEL.getKey(), level);
		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}

	/**
	 * Builds a fresh token list with a new UUID, in the layout convertToFunction indexes into.
	 */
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

		// 函数名
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);

		subFormulaPojoList.add(indivisibleFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		Map<String, Object> allValues = ruleFunction.getAllVals();
		String dimNumber = (String) allValues.get("dimensionlist");
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);

		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// The nested function's tokens are spliced in for display, and the child pojo is attached
		// so convertToFunction can read the function without parsing them.
		if (allValues.containsKey("childIsFun")) {
			// 子函数
			String funStr = (String) allValues.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		} else {
			String memberNumber = (String) allValues.get("dimmember");
			Long modelId = modelCacheHelper.getModelobj().getId();
			// The view id is resolved from the allvals_view_number entry written by
			// convertToFunction, within the dimension's id.
			Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber,
					Collections.emptyMap(), "allvals_view_number", modelId, dimension.getId());

			Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			// If the member is not found, a member-typed token holding only a UUID is still added.
			// This keeps the member slot at index 4 filled and the level second-to-last.
			if (member != null) {
				memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
				memberFormulaPojo.setMainMemberNumberString(member.getNumber());
				memberFormulaPojo.setValueString(member.getName());
				memberFormulaPojo.setNumberString(member.getNumber());
				memberFormulaPojo.setShowNumberString(member.getShowNumber());
				memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
				memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
			}

			memberFormulaPojo.setTypeString("member");
			subFormulaPojoList.add(memberFormulaPojo);

		}

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// The level becomes a single indivisible token just before the closing parenthesis, which
		// is where convertToFunction reads it back.
		Integer levelNum = (Integer) allValues.get(FunctionItemEnum.LEVEL.getKey());
		FormulaPojo inDivisibleFormulaPojo = new FormulaPojo();
		inDivisibleFormulaPojo.setTypeString("indivisible");
		inDivisibleFormulaPojo.setValueString(Convert.toStr(levelNum));
		subFormulaPojoList.add(inDivisibleFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

	/**
	 * The dimension is replaced first because replaceDimmember needs the returned dimension
	 * number. The same map is mutated and returned.
	 */
	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
		//替换维度
		String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo,
				allValues);
		// 替换子函数或成员
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo,
					allValues, FunctionItemEnum.DIMEMBER.getKey());
		}else {
			RuleFunctionReplaceHelper.replaceDimmember(erpRuleReplacePojo,
					allValues, dimensionNumberString);
			//交互配置的allvals_view_number 没替换
			RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
		}
		return allValues;
	}
}
