/*
 * Converts between a rule function object and its editor formula tree for a function that takes an
 * account member, a year offset and a specified period, plus an optional nested relation function.
 * convertToFunction reads fixed positions of the formula's sub-list into a string-keyed value map,
 * and convertToFormulaPojo rebuilds the token sequence from that map. getReplaceValMap rewrites
 * the account and any nested function inside the map. The keys "account", "yearoffset",
 * "specifiedperiod", "childIsFun" and the relation-function key must stay the same across all
 * three methods.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;

public class YVFunctionConvert implements IFunctionConvert{
	private static final Log log = LogFactory.getLog(YVFunctionConvert.class);

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		// The concrete function is looked up by the tool enum key, which convertToFormulaPojo
		// fills from the function name, so a round trip gets the same kind of function back.
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
		
		Map<String, Object> allValues = new HashMap<>();
		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		//科目
		FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);

		// Indexes 2, 4 and 6 follow the layout built by convertToFormulaPojo. That layout is name
		// at 0, "(" at 1, account at 2, "," at 3, year offset at 4, "," at 5 and period at 6,
		// provided each text separator takes a single entry.
		FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper, accountFormulaPojo, functionFormulaPojo.getRuleId());
		
		//年度偏移
		FormulaPojo yearOffsetFormulaPojo = subFormulaPojoList.get(4);
		//指定期间
		FormulaPojo specifiedPeriodFormulaPojo = subFormulaPojoList.get(6);
		// When a nested function is present, it is converted first and stored as JSON. The
		// "childIsFun" flag is what getReplaceValMap checks before rewriting it.
		if(functionFormulaPojo.getChildFormulaPojo()!=null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun", "true");
			allValues.put(FunctionItemEnum.RELATIONFUN.getKey(), SerializationUtils.toJsonString(childFun));
		}
		
		// The year offset is kept as its display text, and it is written back unchanged as the
		// value of an indivisible token.
		allValues.put("yearoffset", yearOffsetFormulaPojo.getValueString());
		// The period is stored by its number string rather than its display value, because
		// convertToFormulaPojo maps it back through PeriodEnum.getEnumByKey.
		allValues.put("specifiedperiod", specifiedPeriodFormulaPojo.getNumberString());
		// The account member is kept as JSON, which convertToFormulaPojo parses again with
		// JsonUtils.readValue.
		allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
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
		functionFormulaPojo.setNewFun(true);// 启用新版函数编辑功能
		functionFormulaPojo.setToolEnumKeyString(functionName);
		functionFormulaPojo.setKeyString(functionKey);
		functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
		List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
		//函数名
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		// This "@"-prefixed name token is entry 0 in the list, and the fixed indexes used by
		// convertToFunction count from it.
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);
		//(
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
		
		Map<String, Object> allValues = ruleFunction.getAllVals();
		//科目
		
		String account = (String) allValues.get("account");
		FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
		FormulaPojo accountFormulaPojo = RuleJsUtils.toFormulaPojoByMainDim(modelCacheHelper, accountMemberPojo);
		accountFormulaPojo.setCallbackMethodNameString(null);
		subFormulaPojoList.add(accountFormulaPojo);
		//,
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		
		//年度偏移
		FormulaPojo taxrateFormulaPojo = new FormulaPojo();
		taxrateFormulaPojo.setTypeString("indivisible");
		Object yearoffset = allValues.get("yearoffset");
		// The map must contain a "yearoffset" entry, because toString is called on it directly.
		taxrateFormulaPojo.setValueString(yearoffset.toString());
		subFormulaPojoList.add(taxrateFormulaPojo);
		
		//,
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		
		//指定期间
		FormulaPojo periodFormulaPojo = new FormulaPojo();
		periodFormulaPojo.setTypeString("indivisible");

		String specifiedperiod = (String) allValues.get("specifiedperiod");
		// The enum's name becomes the shown value, while the number and show-number strings keep
		// the raw key that convertToFunction reads back.
		PeriodEnum periodEnum = PeriodEnum.getEnumByKey(specifiedperiod);
		periodFormulaPojo.setValueString(periodEnum.getName());
		periodFormulaPojo.setNumberString(specifiedperiod);
		periodFormulaPojo.setShowNumberString(specifiedperiod);
		subFormulaPojoList.add(periodFormulaPojo);
		//,
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		
		// 关系式
		{
			String funStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
			// The nested function is optional. When it is present, its own sub-tokens are inlined
			// after the third ",", and the child pojo is also attached so that convertToFunction
			// can reach it through getChildFormulaPojo.
			if(StringUtils.isNotEmpty(funStr)) {
				RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
				FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
				functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
				
				subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
			}
		}
		
		//)
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
		// The nested function is rewritten only when the "childIsFun" flag is set, but the account
		// member is always rewritten. The same map reference that was passed in is returned.
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.RELATIONFUN.getKey());
		}
		RuleFunctionReplaceHelper.replaceFormulaMemberPojo(erpRuleReplacePojo, allValues, "account");
		return allValues;
	}
}
