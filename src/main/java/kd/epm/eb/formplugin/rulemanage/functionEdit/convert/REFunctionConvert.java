/*
 * Converts a rule function that names a dimension and a comma-joined list of its member numbers.
 * It moves between the editor's token list and a RuleFunction's allVals map. convertToFunction
 * flattens the member tokens into the "dimmember" string together with a view number, and
 * convertToFormulaPojo splits that string and looks each member up again under that view. A nested
 * function may stand in for the members; it is stored as JSON with a "childIsFun" marker.
 * getReplaceValMap rewrites the same entries through RuleFunctionReplaceHelper.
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

public class REFunctionConvert implements IFunctionConvert {


	/**
	 * The dimension is read at index 2, which is where convertToFormulaPojo writes it when "(" is
	 * a single token.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>();
		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put("dimensionlist", dimNumber);

		// A nested function in place of the members is converted recursively and stored as JSON
		// under "dimmember", with the "childIsFun" marker.
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun","true");
			allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
		} else {
			StringBuilder memberNumber = new StringBuilder();
			// Scanning starts at index 4, past the name, "(", dimension and "," tokens. Only
			// "member" tokens are collected, so the commas between them are ignored. Member
			// numbers are kept whole, with no range part stripped. For example, members A then B
			// give "A,B".
			for (int i = 4; i < subFormulaPojoList.size(); i++) {
				FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
				if ("member".equals(memberFormulaPojo.getTypeString())) {
					memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
					// Each member overwrites this value, so the view number stored is the last
					// member's.
					allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
				}
			}
			// Trims the trailing comma. With no member tokens the builder is empty and is left
			// as is.
			if (memberNumber.length() > 0) {
				memberNumber.setLength(memberNumber.length() - 1);
			}
			allValues.put("dimmember", memberNumber.toString());
		}
		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}

	/**
	 * Rebuilds the tokens as the "@" name, "(", dimension, ",", the members or the nested
	 * function's tokens, and ")". There is no offset token here.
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

		if (allValues.containsKey("childIsFun")) {
			String funStr = (String) allValues.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		} else {
			String memberNumbers = (String) allValues.get("dimmember");
			Long modelId = modelCacheHelper.getModelobj().getId();
			// The view id comes from the number stored under "allvals_view_number" for this model
			// and dimension. All members are looked up in that one view.
			Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId, dimension.getId());


			String[] memberNumberList = memberNumbers.split(",");
			for (String memberNumber : memberNumberList) {
				// A member missing from the cache still yields a "member" token with its view set,
				// but with no name, number or id.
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
				// Each member is followed by a "," piece. The removal after the loop drops the
				// last element added, which is the trailing comma when that piece is a single
				// token.
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
			}
			subFormulaPojoList.remove(subFormulaPojoList.size() - 1);
		}
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

	/**
	 * Updates allVals in place and returns it. The dimension is replaced first and its number
	 * passed on. Without a nested function, the member list and view number are always replaced,
	 * even when the member string is empty.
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
		return allValues;
	}
}
