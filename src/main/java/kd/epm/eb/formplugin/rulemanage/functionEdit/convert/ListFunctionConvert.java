/*
 * Translates a list-style function between editor tokens and a RuleFunction whose values store a
 * dimension number plus either a nested function or a member list. The member list is a
 * Base64-serialized list of MemberCondition. convertToFunction takes the dimension from token
 * index 2 and looks up view ids in the model's dimension view map. It then turns each "member"
 * token into a condition carrying its range and a remove flag. convertToFormulaPojo emits name,
 * "(", dimension, ",", the kept members, an optional remove(...) group and ")". getReplaceValMap
 * replaces the dimension first and reuses the new number for the members.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.helper.RuleFunctionReplaceHelper;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ListFunctionConvert implements IFunctionConvert {


	public ListFunctionConvert() {

	}

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper cacheHelper, FormulaPojo ruleConvertFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ruleConvertFormulaPojo.getToolEnumKeyString());
		// The model id is needed only to query the view map that gives each dimension its view ids
		// by view number.
		Long modelId = cacheHelper.getModelobj().getId();
		DimensionViewServiceHelper dimensionViewServiceHelper = DimensionViewServiceHelper.getInstance();
		ruleFunction.setFunctionKey(ruleConvertFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(ruleConvertFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<String, Object>();
		List<FormulaPojo> subFormulaPojoList = ruleConvertFormulaPojo.getSubFormulaPojoList();
		// 存放维度的位置
		FormulaPojo accountPojo = subFormulaPojoList.get(2);
		// Token index 2 carries the dimension number. convertToFormulaPojo writes the dimension
		// there, right after the name token and "(".
		String dimNumber = accountPojo.getNumberString();
		Dimension dimension = cacheHelper.getDimension(dimNumber);
		allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);
		Map<Long, Map<String, Long>> dimViewMap = dimensionViewServiceHelper.queryDimViewMap(modelId);
		// viewMap is null when the dimension has no entry in the view map. The lookup below then
		// falls back to view id 0.
		Map<String, Long> viewMap = dimViewMap.get(dimension.getId());

		if (ruleConvertFormulaPojo.getChildFormulaPojo() != null) {
			//函数作为参数
			FormulaPojo transChildFormulaPojo = ruleConvertFormulaPojo.getChildFormulaPojo();
			IRuleFunction transChildFun = RuleJsUtils.functionFormulaPojoToRuleFunction(cacheHelper, transChildFormulaPojo);
			allValues.put("childIsFun", "true");
			// A nested function is stored under DIMEMBERRANGE, the same key the member list uses.
			// Only the "childIsFun" flag tells the two apart when reading back.
			allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(transChildFun));

		} else {
			// Only "member" tokens become conditions, so the dimension token (written as
			// indivisible), punctuation and remove markers are skipped. Tokens inside a remove
			// group still count and are told apart by their remove flag.
			List<MemberCondition> memberConditionList = subFormulaPojoList.stream()
					.filter(pojo -> "member".equals(pojo.getTypeString()))
					.map(formulaPojo -> {
						String memberNumber = formulaPojo.getNumberString();
						// A member token's number ends with its range code after the last dot. For
						// example, "P.Q.R" gives member number "P.Q" and range code "R", which is
						// mapped to a RangeEnum whose index is stored.
						int lastIndexOfInt = memberNumber.lastIndexOf(".");
						String rangeNumber = memberNumber.substring(lastIndexOfInt + 1);
						RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);
						String viewNumberString = formulaPojo.getViewNumberString();
						// A view number missing from the map gives view id 0, and the member is
						// then looked up under view 0.
						Long viewId = (viewMap==null)?Long.valueOf(0L):viewMap.getOrDefault(viewNumberString, 0L);
						Member member = cacheHelper.getMember(dimNumber, viewId, memberNumber.substring(0, lastIndexOfInt));
						MemberCondition memberCondition = new MemberCondition();
						memberCondition.setId(IDUtils.toString(member.getId()));
						memberCondition.setName(member.getName());
						memberCondition.setNumber(member.getNumber());
						memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
						memberCondition.setRemoveBoolean(formulaPojo.getRemoveBoolean());
						memberCondition.setViewId(IDUtils.toString(viewId));
						memberCondition.setViewNumber(viewNumberString);
						return memberCondition;
					}).collect(Collectors.toList());
			// The list is serialized to Base64 even when it is empty, so DIMEMBERRANGE is always
			// set on this branch.
			allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
			if (CollectionUtils.isNotEmpty(memberConditionList)) {
				// The view number is taken from the first condition only, so the whole list is
				// treated as sharing one view.
				String viewId = memberConditionList.get(0).getViewId();
				allValues.put("allvals_view_number", RuleUtils.getViewNumber(cacheHelper, dimNumber, IDUtils.toLong(viewId)));
			}
		}
		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}


	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper cacheHelper, IRuleFunction ruleFunction) {
		String funcName = ruleFunction.getFunctionName();
		String formulaKey = ruleFunction.getFunctionKey();
		FormulaPojo rootFormulaPojo = new FormulaPojo();
		rootFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		rootFormulaPojo.setTypeString("function");
		rootFormulaPojo.setNewFun(true);
		rootFormulaPojo.setToolEnumKeyString(funcName);
		rootFormulaPojo.setKeyString(formulaKey);
		rootFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

		List<FormulaPojo> formulaPojoList = new ArrayList<>();
		rootFormulaPojo.setSubFormulaPojoList(formulaPojoList);

		FormulaPojo itemPojo = new FormulaPojo();
		itemPojo.setTypeString("indivisible");
		itemPojo.setCallbackMethodNameString("showFunctionEditPage");
		itemPojo.setValueString("@" + funcName);
		formulaPojoList.add(itemPojo);
		formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		Map<String, Object> allValues = ruleFunction.getAllVals();

        //维度
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // The dimension token carries the name as display text and the number as its number. That
        // number is what convertToFunction reads back from index 2.
        Dimension dimension = cacheHelper.getDimension(dimNumber);
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("indivisible");
        formulaPojo.setValueString(dimension.getName());
        formulaPojo.setIdString(dimension.getId().toString());
        formulaPojo.setNumberString(dimension.getNumber());
        formulaPojo.setShowNumberString(dimension.getNumber());
        formulaPojoList.add(formulaPojo);
        formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// This checks only that the key exists, whereas getReplaceValMap goes through
		// childIsFunBoolean. Both rely on convertToFunction having written "true".
		if (allValues.containsKey("childIsFun")) {
			String chidldFunStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
			RuleFunction function = RuleFunctionFactory.fromJsonString(chidldFunStr);
			FormulaPojo convertFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(cacheHelper, function);
			rootFormulaPojo.setChildFormulaPojo(convertFormulaPojo);
			formulaPojoList.addAll(convertFormulaPojo.getSubFormulaPojoList());
		}else {
			LambdaUtils.run(() -> {
				List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils
						.deSerializeFromBase64((String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey()));
				// Conditions are split by their remove flag. A flag that is null or false counts
				// as kept, and only an exact TRUE goes to the removed side.
				Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, pojo -> !Boolean.TRUE.equals(pojo.getRemoveBoolean()));
				List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
				formulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(cacheHelper, dimNumber, normalMemberConditionList));

				List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
				// With no removed conditions, no remove group is emitted, and the output is just
				// the kept members before the closing parenthesis.
				if(CollectionUtils.isEmpty(removeMemberConditionList)){
					return;
				}
				// Removed members are wrapped as ", remove-marker ( members )" so they come back
				// as a separate group inside the call.
				formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
				formulaPojoList.add(RuleJsUtils.getRemoveFormulaPojo());
				formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
				formulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(cacheHelper, dimNumber, removeMemberConditionList));
				formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
			});
		}
		formulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return rootFormulaPojo;
	}


	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpPojo, Map<String, Object> allValues) {
		// The dimension is replaced first because the returned number is the one the member list
		// is resolved against below.
		String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpPojo, allValues);
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)){
			//处理函数参数
			RuleFunctionReplaceHelper.replaceFunction(erpPojo, allValues,FunctionItemEnum.DIMEMBERRANGE.getKey());
		}else {
			//处理成员列表
			RuleFunctionReplaceHelper.replaceDimmemberrange(erpPojo,allValues,dimensionNumberString);
			//取视图
			RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpPojo,allValues);
		}
		return allValues;
	}
}
