/*
 * Converts a currency-conversion rule function between the editor's token list (FormulaPojo) and
 * the value map saved on a RuleFunction, and remaps those values for ERP rule replacement. The
 * function has a source argument and a target argument. Each argument is saved in one of three
 * forms: a nested function serialized as JSON with a flag, a fixed text string, or a member group
 * serialized as JSON. convertToFormulaPojo writes the token layout and records where the second
 * argument begins. convertToFunction reads that layout back, so the two methods must stay in step.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.DimGroup2ParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;

/**
 * 币别转换函数转换类
 */
public class CCFunctionConvert implements IFunctionConvert {

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		// The factory picks the concrete function by the toolbar enum key. Key and display text
		// are copied as they are, and convertToFormulaPojo sets them back from the same getters.
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
		Map<String, Object> allValues = new HashMap<String, Object>();
		// The token list follows the layout convertToFormulaPojo builds: the "@name" token, the
		// "(" tokens, argument one, the "," tokens, argument two, then ")". Index 2 holds the
		// first argument only when "(" is a single token.
		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		// 第一个参数
		FormulaPojo memberFormulaPojo = subFormulaPojoList.get(2);
		// 源币别函数
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			// A nested source function is converted recursively and stored as serialized JSON. The
			// string flag "childIsFun" marks that this form, not a fixed string or member group,
			// was saved.
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			// 将子函数转换为规则函数
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun", "true");
			allValues.put(FunctionItemEnum.STRINGFUN.getKey(), SerializationUtils.toJsonString(childFun));
		} else { // 单个字符串的函数
			// Only a token typed "text" is kept as a literal. Any other type is resolved against
			// the model's main dimension for this rule, and the resulting member pojo is stored as
			// JSON under DIMGROUP.
			if (memberFormulaPojo.getTypeString().equals("text")) { // 源币别是固定字符串
				allValues.put(FunctionItemEnum.FIXSTRING.getKey(), memberFormulaPojo.getValueString());
			} else {
				FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper, memberFormulaPojo,
						functionFormulaPojo.getRuleId());
				allValues.put(FunctionItemEnum.DIMGROUP.getKey(), JsonUtils.getJsonString(accountMemberPojo));
			}
		}
		// 第二个参数
		memberFormulaPojo = subFormulaPojoList.get(functionFormulaPojo.getDimension2Index());
		// 目标币别函数
		if (functionFormulaPojo.getChildFormulaPojo2() != null) {
			// The second argument was read at getDimension2Index(), which marks where argument two
			// starts, so a nested first argument of any length does not shift it. Values here go
			// to the "2" keys and the flag "childIsFun2".
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo2();
			// 将子函数转换为规则函数
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun2", "true");
			allValues.put(FunctionItemEnum.STRINGFUN2.getKey(), SerializationUtils.toJsonString(childFun));
		} else { // 单个字符串的函数
			if (memberFormulaPojo.getTypeString().equals("text")) { // 币别是固定字符串
				allValues.put(FunctionItemEnum.FIXSTRING2.getKey(), memberFormulaPojo.getValueString());
			} else {
				FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper, memberFormulaPojo,
						functionFormulaPojo.getRuleId());
				allValues.put(FunctionItemEnum.DIMGROUP2.getKey(), JsonUtils.getJsonString(accountMemberPojo));
			}
		}
		// Only the keys for the chosen form of each argument are present. For example, a fixed
		// source code and a member target give FIXSTRING and DIMGROUP2 and no flags.
		// convertToFormulaPojo relies on which keys are absent to pick each form.
		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}

	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();
		// Builds a fresh token each time, with a new uuid and the new-function flag set, rather
		// than reusing any earlier token.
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
		// Header token: an indivisible "@name" whose callback opens the function edit page. It is
		// followed by the "(" tokens.
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
		// 取出所有设置的值
		Map<String, Object> allValues = ruleFunction.getAllVals();
		//获取源币别函数
		for(MemberFunctionParamEnum memberFunctionParamEnum:MemberFunctionParamEnum.values()){
			// Enum values are tried in declaration order, and the loop breaks after the first one
			// whose member key has a value. So one form at most is emitted for the source
			// argument, and if no member key is set nothing is written between "(" and ",". The
			// payload is then read from the FunctionItemEnum key, not from the member key that
			// matched.
			Object obj = allValues.get(memberFunctionParamEnum.getMemberKey());
			if (obj == null) {
				continue;
			}
			if(memberFunctionParamEnum.getKey().equals(MemberFunctionParamEnum.BTN_DIMGROUP.getKey())){// 按钮科目组
				String account = (String) allValues.get(FunctionItemEnum.DIMGROUP.getKey());
				// 科目转换
				FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
				FormulaPojo accountFormulaPojo = RuleJsUtils.toFormulaPojoByMainDim(modelCacheHelper, accountMemberPojo);
				// The converted member token carries no callback method name, unlike the header
				// token.
				accountFormulaPojo.setCallbackMethodNameString(null);
				subFormulaPojoList.add(accountFormulaPojo);
			} else if(MemberFunctionParamEnum.BTN_STRINGFUN.getKey().equals(memberFunctionParamEnum.getKey())) {// 按钮币别函数
				String funStr = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
				// The child is kept on the parent, and its tokens are also spliced inline so the
				// nested call appears in place. convertToFunction later takes the child from
				// getChildFormulaPojo, not from these inline tokens.
				functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
				subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
			} else {
				FormulaPojo taxrateFormulaPojo = new FormulaPojo();
				taxrateFormulaPojo.setTypeString("text");
				Object fixString = allValues.get(FunctionItemEnum.FIXSTRING.getKey());
				taxrateFormulaPojo.setValueString(fixString.toString());
				subFormulaPojoList.add(taxrateFormulaPojo);
			}
			break;//退出循环
		}

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		// Records where argument two begins: after argument one and its "," tokens, the list size
		// equals the index of the next token added. Example: with one token each for "@name", "(",
		// the argument and ",", the size is 4, which is the index convertToFunction later passes
		// to get().
		functionFormulaPojo.setDimension2Index(subFormulaPojoList.size());
		//获取目标币别函数
		for(DimGroup2ParamEnum dimGroup2ParamEnum: DimGroup2ParamEnum.values()){
			Object obj = allValues.get(dimGroup2ParamEnum.getMemberKey());
			if (obj == null) {
				continue;
			}
			if(dimGroup2ParamEnum.getKey().equals(DimGroup2ParamEnum.BTN_DIMGROUP2.getKey())){// 按钮科目组
				String account = (String) allValues.get(FunctionItemEnum.DIMGROUP2.getKey());
				// 科目转换
				FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
				FormulaPojo accountFormulaPojo = RuleJsUtils.toFormulaPojoByMainDim(modelCacheHelper, accountMemberPojo);
				accountFormulaPojo.setCallbackMethodNameString(null);
				subFormulaPojoList.add(accountFormulaPojo);
			}else if(DimGroup2ParamEnum.BTN_STRINGFUN2.getKey().equals(dimGroup2ParamEnum.getKey())){// 按钮币别函数
				String funStr = (String) allValues.get(FunctionItemEnum.STRINGFUN2.getKey());
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
				functionFormulaPojo.setChildFormulaPojo2(childFormulaPojo);
				subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
			} else {
				FormulaPojo taxrateFormulaPojo = new FormulaPojo();
				taxrateFormulaPojo.setTypeString("text");
				Object taxrate = allValues.get(FunctionItemEnum.FIXSTRING2.getKey());//fixstring2
				taxrateFormulaPojo.setValueString(taxrate.toString());
				subFormulaPojoList.add(taxrateFormulaPojo);
			}
			break;//退出循环
		}
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo,
			Map<String, Object> allValues) {
		// Each argument is remapped only in its nested-function or member-group form, and a fixed
		// string is left untouched. The same map object that was passed in is returned.
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.STRINGFUN.getKey());
		} else if (allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey())) {
			RuleFunctionReplaceHelper.replaceDimGroup(erpRuleReplacePojo, allValues);
		}
		if (RuleFunctionReplaceHelper.childIsFun2Boolean(allValues)) {
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.STRINGFUN2.getKey());
		} else if (allValues.containsKey(FunctionItemEnum.DIMGROUP2.getKey())) {
			// The target member group is handled by replaceFormulaMemberPojo with the DIMGROUP2
			// key, while the source group goes through replaceDimGroup.
			RuleFunctionReplaceHelper.replaceFormulaMemberPojo(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMGROUP2.getKey());
		}
		return allValues;
	}

}
