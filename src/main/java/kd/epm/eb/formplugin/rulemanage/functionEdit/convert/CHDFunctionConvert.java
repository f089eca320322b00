/*
 * Converts a dimension-member rule function between the editor's token list and a RuleFunction
 * value map, and remaps those values for ERP rule replacement. The function takes a dimension plus
 * either a list of members or a nested function. The map stores the dimension number under
 * "dimensionlist" and a view number under "allvals_view_number". It stores under "dimmember"
 * either the members as a comma-joined number string or a serialized child function.
 * convertToFormulaPojo turns those numbers back into tokens by looking the dimension and members
 * up again in the model cache.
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

/**
 * 维度函数转换类
 */
public class CHDFunctionConvert implements IFunctionConvert {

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
		// The token at index 2 is taken as the dimension. Only its number is kept, and
		// convertToFormulaPojo fetches the dimension again by that number.
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put("dimensionlist", dimNumber);
		//嵌套子函数
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			// A nested member function is serialized into "dimmember" itself. The "childIsFun" key
			// tells the reverse conversion to parse that value as a function rather than split it
			// into member numbers.
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			// 将子函数转换为规则函数
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun", "true");
			allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
		} else {
			//获取成员
			StringBuilder memberNumber = new StringBuilder();
			// Members are read from index 4, after the dimension and one "," token. Tokens of any
			// other type, such as the separating commas, are skipped. Example: tokens @fn, (, DIM,
			// ",", A, ",", B, ) collect "A," then "B,".
			for (int i = 4; i < subFormulaPojoList.size(); i++) {
				FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
				if("member".equals(memberFormulaPojo.getTypeString())) {
					memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
					// This key is overwritten for every member, so the view number of the last
					// member token is the one saved.
					allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
				}
			}
			// Drops the trailing comma, e.g. "A,B," becomes "A,B". With no member tokens the
			// builder is empty and is left as is.
			if (memberNumber.length() > 0) {
				memberNumber.setLength(memberNumber.length()-1);
			}
			allValues.put("dimmember", memberNumber.toString());
		}
		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}

	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();

		// The header token gets a new uuid and the new-function flag, in the same way as in the
		// other converters.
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
		// The dimension is looked up in the model cache by the saved number. Its name, id and
		// number fill the indivisible dimension token that follows "(".
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// Only the presence of "childIsFun" is tested, not its value. convertToFunction writes
		// that key only in the nested case.
		if (allValues.containsKey("childIsFun")) {//设置了嵌套函数
			String funStr = (String) allValues.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		} else {
			//获取成员
			String memberNumbers = (String) allValues.get("dimmember");
			Long modelId = modelCacheHelper.getModelobj().getId();
			// A single view id is resolved from "allvals_view_number" for this model and
			// dimension. It is used for every member lookup below and written to each member
			// token.
			Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId, dimension.getId());
			// Java's split returns one empty entry for an empty string, so an empty "dimmember"
			// still produces one member token.
			String[] memberNumberList = memberNumbers.split(",");
			for (String memberNumber : memberNumberList) {
				Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber);
				FormulaPojo memberFormulaPojo = new FormulaPojo();
				memberFormulaPojo.setViewIdString(IDUtils.toString(viewId));
				memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
				memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
				// If a number no longer resolves in that view, the token keeps only its view, uuid
				// and "member" type, with no id, name or number.
				if (member != null) {
					memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
					memberFormulaPojo.setMainMemberNumberString(member.getNumber());
					memberFormulaPojo.setValueString(member.getName());
					memberFormulaPojo.setNumberString(member.getNumber());
					memberFormulaPojo.setShowNumberString(member.getShowNumber());
				}
				memberFormulaPojo.setTypeString("member");
				subFormulaPojoList.add(memberFormulaPojo);
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
			}
			// 删除最后一个逗号
			subFormulaPojoList.remove(subFormulaPojoList.size() - 1);
		}
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo,
			Map<String, Object> allValues) {
		// The dimension is remapped first, and the number this call returns is passed to
		// replaceDimmember, so member numbers are matched against that dimension.
		String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
			//维度成员为嵌套函数
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMEMBER.getKey());
		} else {
			// For plain members, the numbers are remapped first and then the saved view number is
			// updated to match them.
			RuleFunctionReplaceHelper.replaceDimmember(erpRuleReplacePojo, allValues, dimensionNumberString);
			//同步修改视图
			RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
		}
		return allValues;
	}

}
