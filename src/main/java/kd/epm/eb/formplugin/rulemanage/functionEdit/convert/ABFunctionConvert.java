/*
 * Converts an AB rule function between two forms: an editor token list held in a FormulaPojo, and
 * a RuleFunction whose allVals map stores the dimension, member range, attribute and attribute
 * value under fixed keys. convertToFunction reads the tokens by position, and convertToFormulaPojo
 * writes them back in the same order, so both methods must agree on the token layout and on the
 * key names. The member range and the attribute value may each be a nested function instead; it is
 * stored as JSON beside a flag key. getReplaceValMap runs the stored dimension and member range
 * through the replace helper.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.business.erp.dto.ErpRuleReplacePojo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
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

public class ABFunctionConvert implements IFunctionConvert {

	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		// The function instance comes from the factory by tool key; the key and display string are
		// copied so they survive a round trip.
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Long modelId = modelCacheHelper.getModelobj().getId();
		DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();

		Map<String, Object> allValues = new HashMap<>();

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		// Index 2 holds the dimension because the layout puts the @name token at 0 and the opening
		// bracket at 1.
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		// Only the dimension number is stored; convertToFormulaPojo looks the dimension up again
		// from it.
		allValues.put("dimensionlist", dimNumber);

		// A nested function in the member range position is converted recursively and saved as
		// JSON; the reverse side tests only whether the childIsFun key is present.
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);

			allValues.put("childIsFun", "true");
			allValues.put("dimmemberrange", SerializationUtils.toJsonString(childFun));
		} else {
			List<MemberCondition> memberConditionList = new ArrayList<>();
			// 4:Entity(),6:EntityMember,
			int dimMemberRangeIndex = subFormulaPojoList.size() - 3;
			// A DimMemberRangeIndex set by convertToFormulaPojo marks the position just after the
			// member tokens and replaces the default end of three tokens before the list end.
			if (functionFormulaPojo.getDimMemberRangeIndex() != null) {
				dimMemberRangeIndex = functionFormulaPojo.getDimMemberRangeIndex();
			}
			// Scanning starts at 4, after the dimension at 2 and its comma at 3; tokens not typed
			// member, such as separators, are skipped.
			for (int i = 4; i < dimMemberRangeIndex; i++) {
				FormulaPojo formulaPojo = subFormulaPojoList.get(i);
				// 跳过非成员pojo
				if (!"member".equals(formulaPojo.getTypeString())) {
					continue;
				}

				String memberNumber = formulaPojo.getNumberString();
				// 范围最后一个操作符如.dr
				int lastIndexOfInt = memberNumber.lastIndexOf(".");
				// For a number such as Store01.dr, the last dot splits off the range text dr and
				// leaves Store01 as the member number, so dots inside a member number are kept.
				String rangeNumber = memberNumber.substring(lastIndexOfInt + 1);
				RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);

				String viewNumberString = formulaPojo.getViewNumberString();
				// The member is looked up inside the view named on its token, resolved to an id
				// for this model and dimension.
				Long viewId = instance.queryViewIdByViewNumber(modelId, dimension.getId(), viewNumberString);
				Member member = modelCacheHelper.getMember(dimNumber, viewId, memberNumber.substring(0, lastIndexOfInt));
				// A member missing from the cache is dropped, so it is absent from the stored
				// range.
				if (member == null) {
					continue;
				}

				MemberCondition memberCondition = new MemberCondition();
				memberCondition.setId(IDUtils.toString(member.getId()));
				memberCondition.setName(member.getName());
				memberCondition.setNumber(member.getNumber());
				memberCondition.setViewId(IDUtils.toString(viewId));
				memberCondition.setViewNumber(viewNumberString);
				memberCondition.setRange(Convert.toStr(Integer.valueOf(rangeEnum.getIndex())));
				// The remove flag is kept so convertToFormulaPojo can split normal members from
				// the remove(...) group.
				memberCondition.setRemoveBoolean(formulaPojo.getRemoveBoolean());
				memberConditionList.add(memberCondition);
			}
			// The list is stored even when empty; convertToFormulaPojo deserializes it from the
			// same key.
			allValues.put("dimmemberrange", SerializationUtils.serializeToBase64(memberConditionList));
			if(CollectionUtils.isNotEmpty(memberConditionList)){
				// The view number is taken from the first condition only, and the key is left
				// unset when no member matched.
				String viewId = memberConditionList.get(0).getViewId();
				allValues.put("allvals_view_number", RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewId)));
			}
		}

		// 兼容旧公式文本解析 ab(MainStore,[店内价],Entity1(+).da,,AttributeValue([市场],POS-22))
		FormulaPojo attribute = functionFormulaPojo.getAttributePojo();
		// Without an attribute pojo, the attribute is read fourth from the end, ahead of the
		// comma, value and closing bracket, as in the older text form above.
		if (attribute == null) {
			attribute = subFormulaPojoList.get(subFormulaPojoList.size() - 4);
		}
		allValues.put("attribute", attribute.getNumberString());

		// The attribute value follows the same pattern as the member range, with its own flag key,
		// childIsFunByAttributeVal.
		if (functionFormulaPojo.getChildFormulaPojoByAttributeVal() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojoByAttributeVal();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);

			allValues.put("childIsFunByAttributeVal", "true");
			allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(childFun));
		} else {
			// A plain attribute value sits second to last, just before the closing bracket.
			FormulaPojo attributeVal = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
			allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), attributeVal.getNumberString());
		}
		ruleFunction.setAllVals(allValues);
		return ruleFunction;
	}

	/**
	 * Rebuilds the tokens in the order convertToFunction reads them: name, bracket, dimension,
	 * comma, member range, comma, attribute, comma, attribute value, closing bracket.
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
		// The dimension name is shown while its id and number stay on the token; convertToFunction
		// reads the number back from index 2.
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);

		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// Only the key's presence is tested, so any stored value selects the child-function
		// branch.
		if (allValues.containsKey("childIsFun")) {
			// 子函数
			String funStr = (String) allValues.get("dimmemberrange");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			// The child's tokens are inlined for display, and the child pojo itself is kept so
			// convertToFunction takes it before reading positions.
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		} else {
			LambdaUtils.run(() -> {
				String memberNumber = (String) allValues.get("dimmemberrange");
				List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(
						memberNumber);
				// 分开非移除和移除成员
				Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
						memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));

				final List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
				subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper,
						dimNumber, normalMemberConditionList));

				List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
				if (CollectionUtils.isEmpty(removeMemberConditionList)) {
					// This return leaves only the lambda; the method continues with the attribute
					// tokens.
					return;
				}
				// ,remove(
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
				// Removed members are written after the normal ones, wrapped as a comma, a remove
				// token and brackets.
				subFormulaPojoList.add(RuleJsUtils.getRemoveFormulaPojo());
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

				// 移除的成员
				subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper,
						dimNumber, removeMemberConditionList));

				// 结束)
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
			});
		}
		// The index equals the position of the comma added next, so convertToFunction scans
		// exactly the member tokens, including any remove group; with four leading tokens and two
		// single member tokens it is 6.
		functionFormulaPojo.setDimMemberRangeIndex(subFormulaPojoList.size());
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// Property names and values come from the cache of this model's member properties.
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
		String attribute = (String) allValues.get("attribute");
		// The stored attribute number is resolved under the dimension so that the property name
		// can be shown while its number is kept on the token.
		CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
		List<FormulaPojo> propertyTextFormulaPojoList = RuleJsUtils.getTextFormulaPojoList(property.getName(),
				property.getNumber(), property.getNumber());
		// The first property token is kept as the attribute pojo, so convertToFunction reads the
		// attribute from it rather than by position.
		subFormulaPojoList.addAll(propertyTextFormulaPojoList);
		// 属性
		functionFormulaPojo.setAttributePojo(propertyTextFormulaPojoList.get(0));

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// As with the member range, the presence of the flag key alone selects the nested-function
		// branch.
		if (allValues.containsKey("childIsFunByAttributeVal")) {
			// 子函数
			String funStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojoByAttributeVal(childFormulaPojo);
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		} else {
			String attributeval = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
			CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeval);

			// An attribute value missing from the cache keeps its stored number as its token, so
			// the value is still read second to last if the result is converted back.
			if (propertyValue != null) {
				// 属性值
				List<FormulaPojo> attrivalFormuPojoList = RuleJsUtils.getTextFormulaPojoList(
						propertyValue.getName(), propertyValue.getNumber(), property.getNumber());
				subFormulaPojoList.addAll(attrivalFormuPojoList);

			} else {
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(attributeval, attributeval, property.getNumber()));
			}
		}

		// 结束
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}

	/**
	 * Replaces the dimension first, because its new number is needed to replace plain members.
	 */
	@Override
	public Map<String, Object> getReplaceValMap(ErpRuleReplacePojo erpRuleReplacePojo, Map<String, Object> allValues) {
		// 替换维度
		String dimensionNumberString = RuleFunctionReplaceHelper.replaceDimensionlist(erpRuleReplacePojo, allValues);
		// 替换子函数或成员
		if (RuleFunctionReplaceHelper.childIsFunBoolean(allValues)) {
			// A nested member-range function is replaced through the function-aware helper under
			// the DIMEMBERRANGE key.
			RuleFunctionReplaceHelper.replaceFunction(erpRuleReplacePojo, allValues,
					FunctionItemEnum.DIMEMBERRANGE.getKey());
		}else {
			// Plain members are replaced against the dimension number returned by the first step,
			// and the stored view number is replaced with them.
			RuleFunctionReplaceHelper.replaceDimmemberrange(erpRuleReplacePojo, allValues,
					dimensionNumberString);
			//交互配置的allvals_view_number 没替换
			RuleFunctionReplaceHelper.replaceAllvalsViewNumber(erpRuleReplacePojo, allValues);
		}
		// The map returned is the same map that was passed in.
		return allValues;
	}
}
