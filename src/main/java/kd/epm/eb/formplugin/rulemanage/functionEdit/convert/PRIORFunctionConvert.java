/*
 * Converts a rule function between the editor's token list (a FormulaPojo with ordered sub-tokens)
 * and a RuleFunction whose allVals map holds a dimension number, an integer offset and a member
 * range. convertToFunction reads the tokens by position and by type, and convertToFormulaPojo
 * writes them back in the same order, so the two must agree on token layout and on allVals keys.
 * The member range is either a nested function, stored as JSON and flagged by "childIsFun", or a
 * Base64-serialized MemberCondition list stored with its view number. getReplaceValMap rewrites
 * those same entries through RuleFunctionReplaceHelper.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PRIORFunctionConvert implements IFunctionConvert {
	/**
	 * The function type comes from the token's tool enum key. allVals is built from scratch here,
	 * so nothing from an earlier conversion carries over.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Long modelId = modelCacheHelper.getModelobj().getId();
		DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();

		Map<String, Object> allValues = new HashMap<>();
		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

		// Tokens are read by position: index 2 must be the dimension and index 4 the offset.
		// convertToFormulaPojo writes them there when the "(" and "," text pieces are one token
		// each. A list of fewer than five tokens throws.
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);

		// The outer map is keyed by dimension id and the inner one by view number. viewMap is null
		// when this dimension id has no entry, and the member lookup below allows for that.
		Map<Long, Map<String, Long>> dimViewMap = instance.queryDimViewMap(modelId);
		Map<String, Long> viewMap = dimViewMap.get(dimension.getId());

		allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);

		FormulaPojo offsetFormulaPojo = subFormulaPojoList.get(4);
		// The offset is stored as an Integer, which convertToFormulaPojo casts back directly.
		Integer offset = Convert.toInt(offsetFormulaPojo.getValueString());
		allValues.put(FunctionItemEnum.OFFSET.getKey(), offset);

		// A nested function that stands in for a member list is stored whole, as JSON under the
		// range key. The "childIsFun" marker is what convertToFormulaPojo tests for.
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun","true");
			allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childFun));
		} else {
			// Only tokens typed "member" count, so the dimension, offset and text tokens are
			// skipped. Each member number carries its range after the last dot. For "A.B.r", the
			// range number is "r" and the member looked up is "A.B".
			List<MemberCondition> memberConditionList = subFormulaPojoList.stream()
					.filter(item -> "member".equals(item.getTypeString())).map(item -> {
						String memberNumber = item.getNumberString();
						int lastIndexOfInt = memberNumber.lastIndexOf(".");
						String rangeNumber = memberNumber.substring(lastIndexOfInt + 1);
						RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);

						String viewNumberString = item.getViewNumberString();
						// An unknown view number, or no view map, falls back to view id 0.
						Long viewId = viewMap == null ? Long.valueOf(0L) : viewMap.getOrDefault(viewNumberString, 0L);
						// The member is looked up without its range suffix. A member missing from
						// the cache yields no condition.
						Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber.substring(0, lastIndexOfInt));
						if (member == null) {
							return null;
						}

						MemberCondition memberCondition = new MemberCondition();
						memberCondition.setId(IDUtils.toString(member.getId()));
						memberCondition.setName(member.getName());
						memberCondition.setNumber(member.getNumber());
						// The range is stored as its enum index in string form. The remove flag is
						// copied so the reverse conversion can split kept members from removed
						// ones.
						memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
						memberCondition.setRemoveBoolean(item.getRemoveBoolean());
						memberCondition.setViewId(IDUtils.toString(viewId));
						memberCondition.setViewNumber(viewNumberString);
						return memberCondition;
					}).filter(Objects::nonNull).collect(Collectors.toList());
			// If no member resolved, neither the range nor the view number is written, and the
			// reverse conversion then emits no member tokens.
			if (CollectionUtils.isNotEmpty(memberConditionList)) {
				allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
				// The first condition's view stands for the whole list.
				String viewId = memberConditionList.get(0).getViewId();
				allValues.put("allvals_view_number", RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewId)));
			}
		}
		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}

	/**
	 * Rebuilds the tokens in this order: the "@" name token, which opens the function edit page,
	 * then "(", dimension, ",", offset, ",", the range and ")". The dimension is read from the
	 * cache again, so its name and id follow the current model.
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
		String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		Integer offset = (Integer) allValues.get(FunctionItemEnum.OFFSET.getKey());
		FormulaPojo inDivisibleFormulaPojo = new FormulaPojo();
		inDivisibleFormulaPojo.setTypeString("indivisible");
		inDivisibleFormulaPojo.setValueString(Convert.toStr(offset));
		subFormulaPojoList.add(inDivisibleFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// Only the key's presence matters, not its value. The child's sub-tokens are copied inline
		// so the text reads as one expression. The child token itself is also kept for later
		// editing.
		if (allValues.containsKey("childIsFun")) {
			String funStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		} else {
			// A return inside this block leaves only the block. The closing ")" below is still
			// added when the range is empty or nothing is marked for removal.
			LambdaUtils.run(() -> {
				String memberNumber = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
				if (StringUtils.isEmpty(memberNumber)) {
					return;
				}
				List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
				// Left holds members whose remove flag is not TRUE, and a null flag counts as
				// kept. Right holds the members flagged for removal.
				Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair
						= LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));

				List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
				subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper, dimNumber, normalMemberConditionList));

				List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
				if (CollectionUtils.isEmpty(removeMemberConditionList)) {
					return;
				}
				// Removed members follow the kept ones as a comma, the remove token and their own
				// parenthesized list.
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
				subFormulaPojoList.add(RuleJsUtils.getRemoveFormulaPojo());
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
				subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper, dimNumber, removeMemberConditionList));
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
			});
		}
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

	/**
	 * Updates allVals in place and returns the same map. The dimension is replaced first, and its
	 * returned number is passed to the member-range replacement. The range and view number are
	 * touched only when a member string is present. A nested function is replaced through its
	 * stored function instead.
	 */
	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
		String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues, FunctionItemEnum.DIMEMBERRANGE.getKey());
		} else {
			String memberNumber = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
			if (StringUtils.isNotEmpty(memberNumber)) {
				RuleFunctionReplaceHelper.replaceDimmemberrange(erpRuleReplacePojo, allValues, dimensionNumberString);
				RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
			}
		}
		return allValues;
	}

}
