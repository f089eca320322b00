/*
 * Builds, converts and validates the rule-editing data that the server exchanges with a front-end
 * custom control for budget rules. It creates default rule rows, moves formula elements between
 * the editor's FormulaPojo form and the FormulaMemberPojo member-combination form, and maps rule
 * functions to convert classes by reflection. In a rule row's formula list, the checks treat the
 * elements from index 2 onward as the right-hand side, so a list of two or fewer elements has
 * nothing to check. Each check walks the editable rows of a ModelPojo and fills any missing order
 * number with the 1-based row index. It throws a KDBizException with a localized message on the
 * first dataset, dimension or view conflict it finds. All dimension, member and dataset lookups go
 * through the model cache.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BizRuleConstant;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers. Its single field is the logger that records failed reflective
 * function conversions.
 */
public class RuleJsUtils {

	private static final Log log = LogFactory.getLog(RuleJsUtils.class);

	/**
	 * Builds a new rule row for a model and business model: disabled, editable, and with a fresh
	 * global id. Account and Metric are preloaded as required range entries unless one of them is
	 * the edited dimension. For Metric it also preselects the money member, and when that member
	 * has aggregated data it uses the calculation-range list with ALL and NOTLEAF disabled. The
	 * dimension options exclude BudgetPeriod. The not-leaf-store dimensions start as Entity and
	 * BudgetPeriod, minus the edited dimension.
	 */
	public static RuleManageRowPojo getEmptyRuleManageRowPojo(Long modelIdLong, long bizCtrlRangeIdLong,
			String currentDimNumberString) {
		// The model cache supplies the default range dimensions, the money member and the
		// dimension options below.
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		// 创建一个空的 RuleManageRowPojo 对象
		RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
		// 设置基本属性
		ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
		ruleManageRowPojo.setEnableBoolean(false);
		ruleManageRowPojo.setReadOnlyBoolean(false);
		
		// 初始化 RuleRangePojo 列表
		List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
		ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

		// 设置模型 ID
		ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(modelIdLong));
		// 设置业务模型 ID
		ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(bizCtrlRangeIdLong));

		// The business model may be absent. In that case the row simply has no business model
		// name, and the rest of the setup still runs.
		DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance()
				.getBusinessModel(bizCtrlRangeIdLong);
		if (businessModelDynamicObject != null) {
			ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
		}

		// 设置选中维度和当前编辑维度
		ruleManageRowPojo.setDimensionNumberString(currentDimNumberString);
		// A new row starts with the selected dimension equal to the edited dimension.
		ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());

		// 适用范围默认加入科目、度量维度
		if (!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)) {
			Dimension accountDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
			RuleRangePojo ruleRangePojo = new RuleRangePojo();
			ruleRangePojo.setIdString(accountDimension.getId().toString());
			ruleRangePojo.setNameString(accountDimension.getName());
			ruleRangePojo.setNumberString(accountDimension.getNumber());
			ruleRangePojo.setNecessaryBoolean(true);
			ruleRangePojoList.add(ruleRangePojo);
		}
		if (!SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
			Dimension metricDimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
			RuleRangePojo ruleRangePojo = new RuleRangePojo();
			ruleRangePojo.setIdString(metricDimension.getId().toString());
			ruleRangePojo.setNameString(metricDimension.getName());
			ruleRangePojo.setNumberString(metricDimension.getNumber());
			ruleRangePojo.setNecessaryBoolean(true);
			ruleRangePojoList.add(ruleRangePojo);
			// 将 Metric_总额 添加到范围成员
			RuleRangMemberPojo monkeyRuleRangMemberPojo = getMetricMonkeyRuleRangMemberPojo(modelCacheHelper, bizCtrlRangeIdLong);
			if (monkeyRuleRangMemberPojo != null) {
				ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
				// 设置 ExecuterangePojo 列表
				if (Boolean.TRUE.equals(monkeyRuleRangMemberPojo.getHasAggBoolean())) {
					ruleManageRowPojo.setExecuterangePojoList(getAggExecuterangePojoList());
				}
			}
		}

		// Falls back to the full calculation-range list whenever the restricted list was not
		// chosen above.
		if (CollectionUtils.isEmpty(ruleManageRowPojo.getExecuterangePojoList())) {
			ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
		}
		// The default selection is derived from the list just set, so it must follow the list
		// assignment.
		ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));

		// 初始化 FormulaPojo 列表
		ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));

		List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizCtrlRangeIdLong);
		// 设置维度Pojo列表
		List<OptionPojo> dimensionOptionPojoList = dimensionList.stream().filter(item->!SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber())).map(item -> {
			OptionPojo optionPojo = new OptionPojo();
			optionPojo.setLabelString(item.getName());
			optionPojo.setValueString(item.getNumber());
			return optionPojo;
		}).collect(Collectors.toList());
		ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);

		// 初始化非叶子存储维度
		handleNotLeafStoreDim(modelCacheHelper, currentDimNumberString, ruleManageRowPojo, "", true);
		return ruleManageRowPojo;
	}


	/*
	* 构建非叶子维度字符串
	*
	* */
	public static void handleNotLeafStoreDim(IModelCacheHelper modelCacheHelper, String currentDimNumberString, RuleManageRowPojo ruleManageRowPojo, String notLeafStoreDimString, boolean  addNew){
		if( ruleManageRowPojo == null){
			return;
		}
		// The dataset of the rule's main account member decides which dimensions exist. An empty
		// id means it could not be resolved, and the business model's dimensions are used instead.
		Long datasetId = getDatasetIdByRuleManageRowPojo(modelCacheHelper, ruleManageRowPojo);
		List<Dimension> dimensionList;
		if(IDUtils.isEmptyLong(datasetId)){
			dimensionList = modelCacheHelper.getDimensionListByBusModel(IDUtils.toLong(ruleManageRowPojo.getBusinessModelIdLongString()));
		}else{
			dimensionList = modelCacheHelper.getDimensionList(datasetId);
		}
		List<String> notLeafStoreDimNameList = new ArrayList<>(16);
		// Keyed by dimension number. If two dimensions share a number, the first one wins.
		Map<String, Dimension> dimensionMap = dimensionList.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
		List<String> notLeafStoreDimStringList;
		if (StringUtils.isNotEmpty(notLeafStoreDimString)) {
			// A saved selection is a JSON array of dimension numbers, used as given.
			notLeafStoreDimStringList = (List<String>) SerializationUtils.fromJsonString(notLeafStoreDimString, List.class);
		} else {
			if(addNew){
				notLeafStoreDimStringList = Lists.newArrayList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber());
			}else{
				// For an existing rule with no saved selection, the list starts from all known
				// dimensions and is sized to the map.
				notLeafStoreDimStringList = new ArrayList<>(dimensionMap.size());
				for (Map.Entry<String, Dimension> entry : dimensionMap.entrySet()) {
					String dimNumber = entry.getKey();
					// 跳过不需要处理的维度
					if (BizRuleConstant.notInNotLeafStoreDims.contains(dimNumber)) {
						continue;
					}
					notLeafStoreDimStringList.add(dimNumber);
				}
			}
		}
		// Removal is by value and does nothing when the edited dimension is not in the list.
		notLeafStoreDimStringList.remove(currentDimNumberString);
		ruleManageRowPojo.setNotLeafStoreDimStringList(notLeafStoreDimStringList);

		// 转化为维度名称列表
		for (String dimNum : notLeafStoreDimStringList) {
			Dimension dimension = dimensionMap.get(dimNum);
			if (dimension != null) {
				notLeafStoreDimNameList.add(dimension.getName());
			}
		}
		// The names are joined with commas; an empty name list gives an empty string.
		ruleManageRowPojo.setNotLeafStoreDimListString(StringUtils.join(notLeafStoreDimNameList, ","));
		// 非叶子存储维度提示文案
		ruleManageRowPojo.setNotLeafStoreDimTips(ResManager.loadKDString(
				"勾选的维度将包含所有选定成员（无论是否明细），未勾选的维度仅包含明细成员。请根据实际需要选择，避免计算范围过大。",
				"RuleManagePlugin2_134", "epm-eb-formplugin", new Object[0]));

	}

	/*
	 * 获取规则主科目成员所属数据集ID
	 *
	 * */
	public static Long getDatasetIdByRuleManageRowPojo(IModelCacheHelper modelCacheHelper, RuleManageRowPojo ruleManageRowPojo) {
		// 0 is the "not found" value that handleNotLeafStoreDim tests with IDUtils.isEmptyLong.
		Long datasetId = 0L;
		if(ruleManageRowPojo == null){
			return datasetId;
		}
		String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
		String accDimNum = SysDimensionEnum.Account.getNumber();
		String accountNumber;
		if (accDimNum.equals(dimensionNumberString)) {
			//取 第一个等式
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if (CollectionUtils.isEmpty(formulaPojoList)) {
				return datasetId;
			}
			FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
			accountNumber = firstFormulaPojo.getNumberString();
		} else {
			//取RuleRangePojo 取 科目维度下第一个成员
			List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
			if (CollectionUtils.isEmpty(ruleRangePojoList)) {
				return datasetId;
			}
			RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item -> accDimNum.equals(item.getNumberString()));
			if (ruleRangePojo == null) {
				return datasetId;
			}
			List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
			if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
				return datasetId;
			}
			RuleRangMemberPojo ruleRangMemberPojo = ruleRangMemberPojoList.get(0);
			accountNumber = ruleRangMemberPojo.getNumberString();
		}
		// 获取科目成员
		Member member = modelCacheHelper.getMember(accDimNum, null, accountNumber);
		if (member == null) {
			return datasetId;
		}
		datasetId = member.getDatasetId();
		return datasetId;
	}

	/**
	 * 获取度量维度 m_总额RuleRangMemberPojo
	 *
	 * @param modelCacheHelper
	 * @param bizCtrlRangeIdLong
	 * @return
	 */
	public static RuleRangMemberPojo getMetricMonkeyRuleRangMemberPojo(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeIdLong) {
		if (modelCacheHelper == null || bizCtrlRangeIdLong == null || bizCtrlRangeIdLong == 0) {
			return null;
		}
		Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
		if (dimension == null) {
			return null;
		}
		// The view id of Metric for this business model, so the member is resolved in the view the
		// business model actually uses.
		Long viewIdLong = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeIdLong, dimension.getNumber());

		Member member = modelCacheHelper.getMember(dimension.getNumber(), viewIdLong, PreMetricEnum.Money.name());
		if (member == null) {
			return null;
		}
		RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
		ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
		ruleRangMemberPojo.setNameString(member.getName());
		ruleRangMemberPojo.setNumberString(member.getNumber());
		ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
		// The scope is written three ways from the same enum: its index as a string, its number
		// and its name.
		RangeEnum onlyRangeEnum = RangeEnum.ONLY;
		ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
		ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
		ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
		// getEmptyRuleManageRowPojo reads this flag to choose the restricted calculation-range
		// list.
		ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
		return ruleRangMemberPojo;
	}


    /**
     * 获取计算范围列表 有汇总数据的成员
     * @return
     */
	public static List<ExecuterangePojo> getAggExecuterangePojoList() {
		Map<String, ExecuterangePojo> executerangePojoMap = RuleUtils.getExecuterangePojoMap();
		executerangePojoMap.get(LeafFeature.ALL.name()).setDisabledBoolean(true);
		executerangePojoMap.get(LeafFeature.NOTLEAF.name()).setDisabledBoolean(true);
		return new ArrayList<>(executerangePojoMap.values());
	}


	/**
     * 获取等号
     * @return
     */
	public static FormulaPojo getEqualsFormulaPojo() {
		FormulaPojo equalFormulaPojo = new FormulaPojo();
		equalFormulaPojo.setTypeString("text");
		equalFormulaPojo.setValueString("=");
		return equalFormulaPojo;
	}

	/**
	 * 调用前端js并指定回调后端方法
	 * @param customControl
	 * @param frontMethodNameString
	 * @param endToFrontObject
	 * @param callbackEndMethodNameString
	 * @return
	 */
	public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString,
			Object endToFrontObject, String callbackEndMethodNameString) {
		// Delegates with a null key.
		return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, callbackEndMethodNameString);
	}

	/**
	 * 调用前端js
	 * @param customControl
	 * @param frontMethodNameString
	 * @param endToFrontObject
	 * @return
	 */
	public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString,
			Object endToFrontObject) {
		// Delegates with a null key and a null callback method name.
		return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, null);
	}

	/**
	 * 前后端调用
	 * @param customControl
	 * @param keyString
	 * @param frontMethodNameString
	 * @param endToFrontObject
	 * @param callbackEndMethodNameString
	 * @return
	 */
	public static InvokePojo invokeCustom(CustomControl customControl, String keyString, String frontMethodNameString,
			Object endToFrontObject, String callbackEndMethodNameString) {
		// Sending a ModelPojo through updateModelPojo increases its version by one. When
		// ObjUtils.getLong yields null, counting restarts from 0, so the sent version is 1. Before
		// the model is sent, every formula element of every row that has no uuid gets one.
		if ("updateModelPojo".equals(frontMethodNameString) && endToFrontObject instanceof ModelPojo) {
			ModelPojo modelPojo = (ModelPojo) endToFrontObject;
			Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
			if (versionLong == null) {
				versionLong = 0L;
			}
			modelPojo.setVersionString(ObjUtils.getString(versionLong + 1L));
			
			// 生成规则公式pojo唯一标识串
			List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
			if (CollectionUtils.isNotEmpty(ruleManageRowPojoList)) {
				for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
					setFormulaPojoUuidString(ruleManageRowPojo.getFormulaPojoList());
				}
			}
		}
		// Each InvokePojo gets its own uuid from StrUtils.getUuidIdWithDataString.
		InvokePojo invokePojo = new InvokePojo();
		invokePojo.setUuidString(StrUtils.getUuidIdWithDataString());
		invokePojo.setKeyString(keyString);
		invokePojo.setFrontMethodNameString(frontMethodNameString);
		invokePojo.setEndToFrontObject(endToFrontObject);
		invokePojo.setCallbackEndMethodNameString(callbackEndMethodNameString);
		// The pojo is handed to the control with setData, and the returned object is that same
		// instance.
		customControl.setData(invokePojo);
		return invokePojo;
	}
	
	// 生成规则公式pojo唯一标识串
	public static void setFormulaPojoUuidString(Collection<FormulaPojo> formulaPojoCollection) {
		if(CollectionUtils.isEmpty(formulaPojoCollection)) {
			return;
		}
		
		for (FormulaPojo formulaPojo : formulaPojoCollection) {
			if(StringUtils.isNotBlank(formulaPojo.getUuidString())) {
				continue;
			}
			
			formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			
			setFormulaPojoUuidString(formulaPojo.getSubFormulaPojoList());
		}
		
	}

	/**
	 * 获取视图ID
	 * @param modelId
	 * @param bizCtrlRangeId
	 * @param dimNumber
	 * @return
	 */	
	public static Long getViewId(Long modelId, Long bizCtrlRangeId, String dimNumber) {
		// The helper takes its arguments in a different order: business model id first, then
		// dimension number, then model id.
		return BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNumber, modelId);
	}


	/**
	 * 根据文本内容获取 文本运算符元素 列表
	 * @param valueString
	 * @return
	 */
	public static List<FormulaPojo> getTextFormulaPojoList(String valueString) {
		// Makes one "text" element per character, since split("") yields single-character strings.
		// Example: "a+b" becomes three elements "a", "+" and "b". Blank input returns an empty,
		// mutable list.
		List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
		if (StringUtils.isBlank(valueString)) {
			return formulaPojoList;
		}
		for (String itemString : valueString.split("")) {
			FormulaPojo formulaPojo = new FormulaPojo();
			formulaPojo.setTypeString("text");
			formulaPojo.setValueString(itemString);
			formulaPojoList.add(formulaPojo);
		}
		return formulaPojoList;
	}


	/**
	 * 根据名称、编码获取 文本元素 列表
	 * @param name
	 * @param number
	 * @param showNumber
	 * @return
	 */
	public static List<FormulaPojo> getTextFormulaPojoList(String name, String number, String showNumber) {
		// Unlike the one-argument form, this returns a single "text" element that carries the
		// whole name plus the number and show number. A blank or null name is stored as an empty
		// value.
		List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
		if (StringUtils.isBlank(name)) {
			name = "";
		}
		FormulaPojo formulaPojo = new FormulaPojo();
		formulaPojo.setTypeString("text");
		formulaPojo.setValueString(name);
		formulaPojo.setNumberString(number);
		formulaPojo.setShowNumberString(showNumber);

		formulaPojoList.add(formulaPojo);

		return formulaPojoList;
	}


	/**
	 * 获取 删除 运算符元素
	 * @return
	 */
	public static FormulaPojo getRemoveFormulaPojo() {
		// Builds an indivisible element with the value Remove and a red style.
		FormulaPojo formulaPojo = new FormulaPojo();
		formulaPojo.setTypeString("indivisible");
		formulaPojo.setValueString("Remove");
        StylePojo stylePojo = new StylePojo();
        stylePojo.setColorString("red");
        formulaPojo.setStylePojo(stylePojo);
		return formulaPojo;
	}

	/**
	 * 获取计算范围列表 根据规则表达式中成员的属性以及维度选择 来改动
	 * @param ruleManageRowPojo
	 * @return
	 */
	public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo) {
		// Same as the two-argument form with no explicit range, so the list is chosen from the
		// rule's metric member.
		return getExecuterangePojoList(ruleManageRowPojo, null);
	}

	/**
	 * 获取计算范围列表 根据规则表达式中成员的属性（可通过executerangeString指定） 以及维度选择 来改动
	 * @param ruleManageRowPojo
	 * @param executerangeString
	 * @return
	 */
	public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo, String executerangeString) {
		// An explicit range other than LEAF returns the full list. LEAF goes through the
		// one-argument form, which comes back here with null and derives the list. Example: "ALL"
		// gives the full list, while "LEAF" gives the restricted list when the metric member has
		// aggregated data.
		if (StringUtils.isNotBlank(executerangeString)) {
			if (!LeafFeature.LEAF.name().equals(executerangeString)) {
				return RuleUtils.getExecuterangePojoList();
			} else {
				return getExecuterangePojoList(ruleManageRowPojo);
			}
		}

		//获取度量维度成员编码
		String metricDimMemberNumberString = getMetricDimMemberNumberString(ruleManageRowPojo, ruleManageRowPojo.getDimensionNumberString());
		if (StringUtils.isBlank(metricDimMemberNumberString)) {
			return RuleUtils.getExecuterangePojoList();
		}
		// The model cache is taken from the row's own model id.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
		String metricDimnumber = SysDimensionEnum.Metric.getNumber();
		Member member = modelCache.getMember(metricDimnumber, null, metricDimMemberNumberString);
		// Only a member that exists and has aggregated data restricts the list. A member not found
		// gets the full list.
		if (member != null && member.hasAgg()) {
			return getAggExecuterangePojoList();
		}
		return RuleUtils.getExecuterangePojoList();
	}

	/**
	 * Returns the number of the rule's leading Metric member. When currentDimNumberString is
	 * Metric, that is the first formula element, provided its type is member. Otherwise it is the
	 * first member of the row's Metric range entry. Returns null for an empty formula, a first
	 * element that is not a member, or a missing or empty Metric range.
	 */
	public static String getMetricDimMemberNumberString(RuleManageRowPojo ruleManageRowPojo, String currentDimNumberString) {
		if (SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)) {
			//取第一个等式左边成员
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if (CollectionUtils.isEmpty(formulaPojoList)) {
				return null;
			}
			FormulaPojo formulaPojo = formulaPojoList.get(0);
			if (formulaPojo != null && "member".equals(formulaPojo.getTypeString())) {
				// 等式左边为成员
				return formulaPojo.getNumberString();
			} else {
				// 等式左边非成员
				return null;
			}
		} else {
			//取度量维度的第一个成员
			RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
			if (ruleRangePojo == null) {
				return null;
			}
			List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
			if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
				return null;
			} else {
				return ruleRangMemberPojoList.get(0).getNumberString();
			}
		}
	}

	/**
	 * Converts a rule function to its editor element. It loads the class
	 * kd.epm.eb.formplugin.rulemanage.functionEdit.convert.<shortName>FunctionConvert, creates it
	 * with its no-argument constructor and invokes convertToFormulaPojo(IModelCacheHelper,
	 * IRuleFunction). Example: short name X resolves to XFunctionConvert. Any reflective or
	 * conversion failure is logged and raised again as a KDBizException naming the function.
	 */
	public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		//获取到函数枚举信息
		RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
		Class<?> clazz = null;
		try {
			//根据函数枚举信息获取到类路径，通过反射构建对应的函数转换类
			clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+functionEunm.getShortName()+"FunctionConvert");
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
			return (FormulaPojo) method.invoke(instance, modelCache, ruleFunction);
		} catch (Exception e) {
			log.error("convertToFormulaPojo:", e);
			throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin", functionEunm.getName()));
		}
	}

	/**
	 * Inverse of ruleFunctionToFunctionFormulaPojo. The function name is the element's tool enum
	 * key, and the same convert class is asked for convertToFunction(IModelCacheHelper,
	 * FormulaPojo). The view checks below use this to read a function's values. Failures are
	 * logged and raised with the same message key.
	 */
	public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {
		String functionName = formulaPojo.getToolEnumKeyString();
		//获取到函数枚举信息
		RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
		Class<?> clazz = null;
		try {
			clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert."+functionEunm.getShortName()+"FunctionConvert");
			Object instance = clazz.newInstance();
			Method method = clazz.getMethod("convertToFunction",IModelCacheHelper.class,FormulaPojo.class);
			return (IRuleFunction) method.invoke(instance, modelCache, formulaPojo);
		} catch (Exception e) {
			log.error("convertToFunctionError:", e);
			throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin", functionEunm.getName()));
		}
	}

	/**
	 * Builds an editor "member" element from a member combination whose main dimension is Account.
	 * The Account entry of refDimMembers fills the element itself: a new global id, main member id
	 * and number, the name as value, number, show number and view. Every other entry becomes a
	 * FormulaMembPojo in notMainMemberList. If several entries are Account, the last one's values
	 * remain.
	 */
	public static FormulaPojo toFormulaPojo(IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
		FormulaPojo accountFormulaPojo = new FormulaPojo();
		// 生成规则公式pojo唯一标识串
		accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
		
		accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
		accountFormulaPojo.setCallbackMethodNameString("showMembRange");
		List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
		// 添加所有成员
		for (DimMemberPojo refDimMember : accountMemberPojo.getRefDimMembers()) {
			Long viewId = refDimMember.getViewId();
			String dimNumber = refDimMember.getDimNumber();
			// Each member is resolved within its entry's own view.
			Member member = modelCacheHelper.getMember(dimNumber, viewId, refDimMember.getNumber());
			String viewIdStr = IDUtils.toString(viewId);
			String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId);
			if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
				// 科目赋值主成员
				accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()));
				accountFormulaPojo.setMainMemberIdString(member.getId().toString());
				accountFormulaPojo.setMainMemberNumberString(member.getNumber());
				accountFormulaPojo.setValueString(member.getName());
				accountFormulaPojo.setNumberString(member.getNumber());
				accountFormulaPojo.setShowNumberString(member.getShowNumber());
				accountFormulaPojo.setViewIdString(viewIdStr);
				accountFormulaPojo.setViewNumberString(viewNumber);
			} else {
				// 相关维度成员
				FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
				formulaMembPojo.setMemberIdString(member.getId().toString());
				formulaMembPojo.setDimNumber(dimNumber);
				formulaMembPojo.setNumberString(member.getNumber());
				formulaMembPojo.setShowNumberString(member.getShowNumber());
				formulaMembPojo.setNameString(member.getName());
				formulaMembPojo.setViewIdString(viewIdStr);
				formulaMembPojo.setViewNumberString(viewNumber);
				// The dimension name is filled only for a non-blank dimension number found in the
				// cache; otherwise it stays unset.
				LambdaUtils.run(() -> {
					if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
						return;
					}
					Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
					if (dimension == null) {
						return;
					}
					formulaMembPojo.setDimensionNameString(dimension.getName());
				});
				notMainMemberList.add(formulaMembPojo);
			}
		}
		accountFormulaPojo.setNotMainMemberList(notMainMemberList);
		accountFormulaPojo.setTypeString("member");
		return accountFormulaPojo;
	}

	/**
	 * Builds a "member" element whose main dimension is taken from the first refDimMembers entry
	 * instead of being fixed to Account. The entry whose member id equals getMainDimMemberId fills
	 * the main member fields, and every other entry becomes a non-main member. The element's
	 * value, number and show number join all entries' names, numbers and show numbers with "|", in
	 * list order. Example: main A then B gives the value "A|B".
	 */
	public static FormulaPojo toFormulaPojoByMainDim(IModelCacheHelper modelCacheHelper, 
			FormulaMemberPojo accountMemberPojo) {
		FormulaPojo accountFormulaPojo = new FormulaPojo();
		// 生成规则公式pojo唯一标识串
		accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
		accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
		accountFormulaPojo.setCallbackMethodNameString("showMembRange");
		List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();

		// The main dimension and view come from the first entry and getMainViewId, whichever entry
		// turns out to match the main member id.
		String mainDimNumber = refDimMembers.get(0).getDimNumber();
		accountFormulaPojo.setMainDimNumber(mainDimNumber);
		Long mainViewId = accountMemberPojo.getMainViewId();
		String viewIdStr = IDUtils.toString(mainViewId);
		accountFormulaPojo.setViewIdString(viewIdStr);
		String mainViewNumber = RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, mainViewId);
		accountFormulaPojo.setViewNumberString(mainViewNumber);

		List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
		// 添加所有成员
		StringBuilder nameSb = new StringBuilder();
		StringBuilder numberSb = new StringBuilder();
		StringBuilder showNumberSb = new StringBuilder();

		for (DimMemberPojo refDimMember : refDimMembers) {
			Long viewId = refDimMember.getViewId();
			String dimNumber = refDimMember.getDimNumber();
			String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId);
			Member member = modelCacheHelper.getMember(dimNumber, viewId, refDimMember.getNumber());
			// Matching is by member id, so the main member can sit at any position in the list.
			if (accountMemberPojo.getMainDimMemberId().equals(member.getId())) {
				accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()));
				accountFormulaPojo.setMainMemberIdString(member.getId().toString());
				accountFormulaPojo.setMainMemberNumberString(member.getNumber());
				// This show number is replaced after the loop by the joined show numbers.
				accountFormulaPojo.setShowNumberString(member.getShowNumber());
				// Main and non-main members both append to the joined strings, so list order is
				// kept.
				nameSb.append(member.getName()).append("|");
				numberSb.append(member.getNumber()).append("|");
				showNumberSb.append(member.getShowNumber()).append("|");
			} else {
				// 相关维度成员
				FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
				formulaMembPojo.setMemberIdString(member.getId().toString());
				formulaMembPojo.setDimNumber(dimNumber);
				formulaMembPojo.setNumberString(member.getNumber());
				formulaMembPojo.setShowNumberString(member.getShowNumber());
				formulaMembPojo.setNameString(member.getName());
				formulaMembPojo.setViewIdString(IDUtils.toString(viewId));
				formulaMembPojo.setViewNumberString(viewNumber);
				nameSb.append(member.getName()).append("|");
				numberSb.append(member.getNumber()).append("|");
				showNumberSb.append(member.getShowNumber()).append("|");

				LambdaUtils.run(() -> {
					if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
						return;
					}
					Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
					if (dimension == null) {
						return;
					}
					formulaMembPojo.setDimensionNameString(dimension.getName());
				});
				notMainMemberList.add(formulaMembPojo);
			}
		}

		// Drops the trailing "|" left by the last append.
		nameSb.setLength(nameSb.length() - 1);
		numberSb.setLength(numberSb.length() - 1);
		showNumberSb.setLength(showNumberSb.length() - 1);
		accountFormulaPojo.setValueString(nameSb.toString());
		accountFormulaPojo.setNumberString(numberSb.toString());
		accountFormulaPojo.setShowNumberString(showNumberSb.toString());

		accountFormulaPojo.setNotMainMemberList(notMainMemberList);
		accountFormulaPojo.setTypeString("member");
		return accountFormulaPojo;
	}

	/**
	 * Reverse of toFormulaPojo. It rebuilds a member combination with the Account member first,
	 * then adds one entry per non-main member. Each non-main member's view id is looked up in the
	 * model's dimension-view map by its stored view number. The id falls back to 0 when the
	 * dimension has no views or the number is unknown. The view number written back is recomputed
	 * from that id.
	 */
	public static FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCacheHelper,
			FormulaPojo accountFormulaPojo) {
		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		Long modelId = modelCacheHelper.getModelobj().getId();
		DimensionViewServiceHelper.getInstance();
		
		accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
		
		List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
		accountMemberPojo.setRefDimMembers(refDimMembers);
		
		// 添加科目维度成员
		String mainMemberNumber = accountFormulaPojo.getNumberString();
		// The element's number is treated as the Account main member number and looked up without
		// a view. The Account entry gets no view id or view number.
		Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, mainMemberNumber);
		accountMemberPojo.setMainDimMemberId(accountMember.getId());
		DimMemberPojo accountDimMemberPojo = new DimMemberPojo();
		accountDimMemberPojo.setDimNumber(SysDimensionEnum.Account.getNumber());
		accountDimMemberPojo.setDimShortNumber(SysDimensionEnum.Account.getShortNumber());
		accountDimMemberPojo.setId(accountMember.getId());
		accountDimMemberPojo.setNumber(accountMember.getNumber());
		accountDimMemberPojo.setLongNumber(accountMember.getLongNumber());
		accountDimMemberPojo.setName(accountMember.getName());

		refDimMembers.add(accountDimMemberPojo);

		// 添加其它维度成员
		Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance()
				.queryDimViewMap(modelId);
		List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
		for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
			String dimNumber = formulaMembPojo.getDimNumber();
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			String viewNumberString = formulaMembPojo.getViewNumberString();
			Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
			// Example: a view number V missing from the dimension's map gives view id 0, and the
			// member is then looked up with view 0.
			Long viewId = viewMap == null ? Long.valueOf(0L) : viewMap.getOrDefault(viewNumberString, 0L);
			Member member = modelCacheHelper.getMember(dimNumber, viewId, formulaMembPojo.getNumberString());
			DimMemberPojo dimMemberPojo = new DimMemberPojo();
			dimMemberPojo.setDimNumber(dimNumber);
			dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
			dimMemberPojo.setId(member.getId());
			dimMemberPojo.setNumber(member.getNumber());
			dimMemberPojo.setLongNumber(member.getLongNumber());
			dimMemberPojo.setName(member.getName());
			dimMemberPojo.setViewId(viewId);
			dimMemberPojo.setViewNumber(
					RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
			refDimMembers.add(dimMemberPojo);
		}
		return accountMemberPojo;
	}

	/**
	 * Reverse of toFormulaPojoByMainDim. The main dimension defaults to Account when the element
	 * has none, and its view id comes from the element's view number, or 0 when unknown. A missing
	 * main member number is read from the rule's stored combination. If it is still empty, the
	 * call fails with a request to upgrade old rules. The main member goes first, followed by the
	 * non-main members resolved as in toFormulaMemberPojo.
	 */
	public static FormulaMemberPojo toFormulaMemberPojoByMainDim(IModelCacheHelper modelCacheHelper,
			FormulaPojo accountFormulaPojo, Long ruleId) {
		FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
		Long modelId = modelCacheHelper.getModelobj().getId();
		DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
		// 维度视图
		Map<Long, Map<String, Long>> dimViewMap = instance.queryDimViewMap(modelId);
		
		accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());
		
		List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
		accountMemberPojo.setRefDimMembers(refDimMembers);

		// 添加主维度成员
		String mainDimNumber = accountFormulaPojo.getMainDimNumber();
		if (StringUtils.isEmpty(mainDimNumber)) {
			mainDimNumber = SysDimensionEnum.Account.getNumber();
		}
		Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
		String viewNumberString = accountFormulaPojo.getViewNumberString();
		Map<String, Long> viewMap = dimViewMap.get(dimension.getId());
		// A null viewMap covers a dimension with no views, and getOrDefault covers a view number
		// not in the map. Both give 0.
		Long viewId = viewMap == null ? Long.valueOf(0L) : viewMap.getOrDefault(viewNumberString, 0L);

		accountMemberPojo.setMainViewId(viewId);
		accountMemberPojo.setMainViewNumber(viewNumberString);
		String mainMemNumber= accountFormulaPojo.getMainMemberNumberString();
		if(StringUtils.isEmpty(mainMemNumber)){
			// The rule id and the element's key select the stored row to read.
			mainMemNumber = getMainMemNumberByFormulaAccTable(accountFormulaPojo, ruleId,mainDimNumber);
			if(StringUtils.isEmpty(mainMemNumber)){
				throw new KDBizException(ResManager.loadKDString("函数无维度组合主成员，请先在规则列表升级旧规则。","RuleJsUtils_2", "epm-eb-formplugin", new Object[0]));
			}
		}
		// The main member is looked up in the resolved main view.
		Member mainMember = modelCacheHelper.getMember(mainDimNumber, viewId, mainMemNumber);
		accountMemberPojo.setMainDimMemberId(mainMember.getId());
		DimMemberPojo mainDimMemberPojo = new DimMemberPojo();
		mainDimMemberPojo.setDimNumber(mainDimNumber);
		mainDimMemberPojo.setDimShortNumber(dimension.getShortNumber());
		mainDimMemberPojo.setId(mainMember.getId());
		mainDimMemberPojo.setNumber(mainMember.getNumber());
		mainDimMemberPojo.setLongNumber(mainMember.getLongNumber());
		mainDimMemberPojo.setName(mainMember.getName());
		mainDimMemberPojo.setViewId(viewId);
		// Unlike the non-main entries, the main entry keeps the element's view number as given
		// instead of recomputing it from the id.
		mainDimMemberPojo.setViewNumber(viewNumberString);

		refDimMembers.add(mainDimMemberPojo);

		// 添加其它维度成员
		List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
		for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
			String viewNumberStrNotMain = formulaMembPojo.getViewNumberString();
			String dimNumber = formulaMembPojo.getDimNumber();
			Dimension _dimension = modelCacheHelper.getDimension(dimNumber);
			Map<String, Long> _viewMap = dimViewMap.get(_dimension.getId());
			Long viewIdNotMain = _viewMap == null ? Long.valueOf(0L) : _viewMap.getOrDefault(viewNumberStrNotMain, 0L);
			Member member = modelCacheHelper.getMember(dimNumber, viewIdNotMain, formulaMembPojo.getNumberString());
			DimMemberPojo dimMemberPojo = new DimMemberPojo();
			dimMemberPojo.setDimNumber(dimNumber);
			dimMemberPojo.setDimShortNumber(_dimension.getShortNumber());
			dimMemberPojo.setId(member.getId());
			dimMemberPojo.setNumber(member.getNumber());
			dimMemberPojo.setLongNumber(member.getLongNumber());
			dimMemberPojo.setName(member.getName());
			dimMemberPojo.setViewId(viewIdNotMain);
			dimMemberPojo.setViewNumber(
					RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewIdNotMain));
			refDimMembers.add(dimMemberPojo);
		}
		return accountMemberPojo;
	}

	/**
	 * Reads fdimenstionjsonfix for the rule id and member key from t_eb_bizruleformulaacc, using
	 * the first row only. It parses the value as a JSON array of FormulaMemberDto and returns the
	 * number of the first entry whose dimension equals mainDimNumber. Returns the empty string
	 * when there is no row, the column is empty, or no dimension matches.
	 */
	public static String getMainMemNumberByFormulaAccTable(FormulaPojo accountFormulaPojo, Long ruleId, String mainDimNumber) {
		String mainMemNumber = "";
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fdimenstionjsonfix from t_eb_bizruleformulaacc where ");
		// The rule id and key are bound as parameters of the SqlBuilder.
		sqlBuilder.append("fruleid = ? and fmemberkey = ?", ruleId, accountFormulaPojo.getKeyString());
		String dimensionJsonFix = "";

		// try-with-resources closes the DataSet after reading at most one row.
		try (DataSet ds = DB.queryDataSet("queryDimensionJsonFix", DBRoute.of("epm"), sqlBuilder)) {
			if (ds != null && ds.hasNext()) {
				Row row = ds.next();
				dimensionJsonFix = row.getString("fdimenstionjsonfix");
			}
		}
		if(StringUtils.isNotEmpty(dimensionJsonFix)){
			RuleRelationService ruleRelationService= RuleRelationService.getInstance();
			//兼容老数据
			if(!dimensionJsonFix.startsWith("[{")){
				dimensionJsonFix=ruleRelationService.changeStr(dimensionJsonFix);
			}
			List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(dimensionJsonFix, FormulaMemberDto.class);
			for(FormulaMemberDto formulaMemberDto : formulaMemberDtoList){
				if(!formulaMemberDto.getDimNumber().equals(mainDimNumber)){
					continue;
				}
				mainMemNumber = formulaMemberDto.getNumber();
				break;
			}
		}
		return mainMemNumber;
	}



	/**
	 * 获取左侧科目Id
	 *
	 * @param currentRowPojo
	 * @param iModelCacheHelper
	 * @return
	 */
	public static Long getLeftAccountId(RuleManageRowPojo currentRowPojo, IModelCacheHelper iModelCacheHelper) {
		// 检查 RuleRangePojo 和 RuleRangMemberPojo
		RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(currentRowPojo.getRuleRangePojoList(), item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
		// Returns the id of the first Account range member, but only when every Account range
		// member belongs to the same dataset. A missing Account entry, an empty member list, or
		// members from two datasets give null. Example: members in datasets 5, 5 and 7 return
		// null, while 5 and 5 return the first member's id.
		if (ruleRangePojo == null) {
			return null;
		}
		List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
		if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
			return null;
		}

		Long datasetIdLong = null;
		Long accountMemberIdLong = null;
		for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
			// 获取科目成员
			Member accountMember = iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					ruleRangMemberPojo.getNumberString());
			Long itemDatasetIdLong = accountMember.getDatasetId();
			// The first member fixes the dataset and the returned id; later members only have
			// their dataset compared.
			if (datasetIdLong == null) {
				datasetIdLong = itemDatasetIdLong;
				accountMemberIdLong = accountMember.getId();
			} else if (!datasetIdLong.equals(itemDatasetIdLong)) {
				return null;
			}
		}

		return accountMemberIdLong;
	}

	/**
	 * 判断当前行的范围是否有科目成员 并且返回科目成员Id
	 * 
	 * @param modelPojo
	 * @param currentRowPojo
	 * @param modelCacheHelper
	 * @return
	 */
	public static Long checkCurrentRowsRangeHasAccountMember(ModelPojo modelPojo, RuleManageRowPojo currentRowPojo,
			IModelCacheHelper modelCacheHelper) {
		// Finds the row's position in the model by id to build a 1-based row number for messages.
		// A row not found in the model returns null with no checks. Otherwise this is the throwing
		// form of getLeftAccountId: it fails when the Account range entry is missing or empty, or
		// when its members span datasets. It returns the first member's id.
		Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(modelPojo.getRuleManageRowPojoList(),
				item -> item != null && currentRowPojo != null && currentRowPojo.getIdString().equals(item.getIdString()));
		if (targetIndexInteger == null) {
			return null;
		}
		// Example: index 0 is reported as row 1.
		Integer orderNumberInteger = targetIndexInteger + 1;
		RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(currentRowPojo.getRuleRangePojoList(),
				item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
		if (ruleRangePojo == null) {
			throw new KDBizException(ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。", "RuleErrorInfo_37",
					"epm-eb-formplugin", orderNumberInteger));
		}

		if (CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
			throw new KDBizException(ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。", "RuleErrorInfo_37",
					"epm-eb-formplugin", orderNumberInteger));
		}

		Long datasetIdLong = null;
		Long accountMemberIdLong = null;
		for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {
			// 获取科目成员
			Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					ruleRangMemberPojo.getNumberString());
			Long itemDatasetIdLong = accountMember.getDatasetId();
			if (datasetIdLong == null) {
				datasetIdLong = itemDatasetIdLong;
				accountMemberIdLong = accountMember.getId();
			} else if (!datasetIdLong.equals(itemDatasetIdLong)) {
				throw new KDBizException(ResManager.loadResFormat("请检查第%1行规则适用范围中的所有科目成员是否属于同一个数据集。",
						"RuleErrorInfo_38", "epm-eb-formplugin", orderNumberInteger));
			}
		}

		return accountMemberIdLong;
	}

	/**
	 * 验证成员范围 把表达式中的成员、函数识别 与下面规则范围中的成员比较
	 * 
	 * @param modelPojo
	 * @param modelCache
	 */
	@SuppressWarnings("unchecked")
	public static void checkScopeOfMember(ModelPojo modelPojo, IModelCacheHelper modelCache) {
		// For each editable rule with a right-hand side, compares the left Account member's
		// dataset with the dataset of each right-hand member or YearValue account. When the
		// datasets differ, two things must hold. Every non-Account dimension only the right
		// dataset has must be given in that member's combination. Every non-Account dimension only
		// the left dataset has must have members in the rule range. Otherwise it throws, naming
		// the unset dimensions. Read-only rows are skipped.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null) {
				continue;
			}
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				//系统规则跳过校验
				continue;
			}
			// A missing or non-positive order number becomes the 1-based list index so messages
			// can name the row, and the row keeps it afterwards.
			if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}

			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			// Two or fewer elements leave no right-hand side to compare.
			if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
				// 等式右边无元素，直接跳过
				continue;
			}

			// The left Account member defines the reference dataset and its dimensions.
			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Member mainAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
					leftAccountNumberString);

			// 获取左等式维度
			Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(mainAccountMember.getDatasetId());
			// 排除科目维度
			Map<String, Dimension> leftDimensionMap = new HashMap<>(16);
			// Account is removed from both sides, because the members being compared are
			// themselves Account members.
			dimensionMap.forEach((k, v) -> {
				if (!SysDimensionEnum.Account.getNumber().equals(k)) {
					leftDimensionMap.put(k, v);
				}
			});
			// 获取第一个等式左等式维度
			Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
			Long leftMemberDatasetIdLong = mainAccountMember.getDatasetId();

			// 验证右等式科目和等式左等式比较
			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				// 成员
				boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
						&& RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
				// Only member elements and YearValue functions are compared; all other element
				// types are skipped.
				if (!"member".equals(formulaPojo.getTypeString()) && !yearValueFunc) {
					continue;
				}
				// The right account number is the element's own number when Account is the edited
				// dimension. Otherwise it is the Account entry among the element's non-main
				// members, or null when there is none.
				String rightAccountMemberNumberString = LambdaUtils.get(() -> {
					if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
						return formulaPojo.getNumberString();
					} else {
						FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
								item -> item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
						if (accountFormulaMembPojo == null) {
							return null;
						}
						return accountFormulaMembPojo.getNumberString();
					}
				});
				// For YearValue, the account comes from the function's third sub-element instead:
				// by main member id, or by its Account non-main member. When neither is found, the
				// earlier value stays.
				if (yearValueFunc) {
					FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
					if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
						Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
								IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
						if (member != null) {
							rightAccountMemberNumberString = member.getNumber();
						}
					} else {
						List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
								rightAccountMemberNumberString = formulaMembPojo.getNumberString();
								break;
							}
						}
					}
				}
				if (StringUtils.isBlank(rightAccountMemberNumberString)) {
					continue;
				}
				Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
						rightAccountMemberNumberString);
				// Unknown right account members are skipped, not reported.
				if (rightAccountMember == null) {
					continue;
				}
				Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();

				// 判断左右等式是不是同一数据集
				if (leftMemberDatasetIdLong.equals(notMainMemberDatasetIdLong)) {
					continue;
				}
				// 获取右等式所有维度
				Map<String, Dimension> rdimensionMap = modelCache
						.getDimensionMap(rightAccountMember.getDatasetId());
				// 排除科目维度
				Map<String, Dimension> notMainDimensionMap = new HashMap<>(16);
				rdimensionMap.forEach((k, v) -> {
					if (!SysDimensionEnum.Account.getNumber().equals(k)) {
						notMainDimensionMap.put(k, v);
					}
				});

				// 比较左右两边的维度
				Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
				// These are the dimensions the two datasets share; each side's extra dimensions
				// are its difference from this set.
				Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,
						notMainDimensionNumberStringSet);

				// 右等式存在左等式没有的维度，判断成员有没有设置
				if (!yearValueFunc && notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
					Collection<String> subtractNumberStringSet = CollectionUtils.subtract(notMainDimensionNumberStringSet,
							intersectionNumberStringSet);

					// Non-main members of the extra dimensions, keyed by dimension number.
					// Collectors.toMap throws when two of them share a dimension.
					Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = LambdaUtils.get(() -> {
						if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
							return Collections.emptyMap();
						}

						return formulaPojo.getNotMainMemberList().stream()
								.filter(notMainFormulaMembPojo -> notMainFormulaMembPojo != null
										&& subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber()))
								.collect(Collectors.toMap(FormulaMembPojo::getDimNumber,
										notMainFormulaMembPojo -> notMainFormulaMembPojo));
					});

					// 没有全部设置
					if (subtractNumberStringSet.size() != subtractFormulaMembPojoMap.size()) {
						// The message lists the unset dimensions as name(number), sorted and
						// comma-joined.
						Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
								subtractFormulaMembPojoMap.keySet());

						String dimensionString = notMainDimensionMap.entrySet().stream()
								.filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey())).map(
										entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
								.sorted().collect(Collectors.joining(","));

						String formulaPojoString = StrUtils.format("{}({})", formulaPojo.getValueString(), formulaPojo.getNumberString());

						throw new KDBizException(
								ResManager.loadResFormat("请设置第%1行规则中右等式“%2”的成员范围为“%3”。", "RuleErrorInfo_54",
										"epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),
										formulaPojoString, dimensionString));
					}
				}

				// 左等式存在右等式没有的维度，判断适用范围有没有设置
				if (leftDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
					// 左右两边不存在的维度
					Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet,
							intersectionNumberStringSet);

					// 判断范围是不是设置的有
					Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo
							.getRuleRangePojoList().stream()
							.filter(item -> item != null && subtractNumberStringSet.contains(item.getNumberString())
									&& CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
							.collect(Collectors.toMap(RuleRangePojo::getNumberString, (item) -> item));
					// 没有全设置
					if (subtractRuleRangePojoMap.size() != subtractNumberStringSet.size()) {
						// Reached when some left-only dimension has no range entry with members.
						// Example: left {D1, D2} against right {D1} requires D2 members in the
						// rule range.
						Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet,
								subtractRuleRangePojoMap.keySet());

						String dimensionString = leftDimensionMap.entrySet().stream()
								.filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
								.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(),
										entry.getValue().getNumber()))
								.sorted().collect(Collectors.joining(","));
						throw new KDBizException(ResManager.loadResFormat("请设置第%1行规则的适用范围为%2。", "RuleErrorInfo_55",
								"epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(), dimensionString));
					}
				}
			}
		}
	}

	/**
	 * 验证跨年份函数中的维度是否包含在左边数据集中
	 * @param modelPojo
	 */
	public static void checkYearValueDimContainLeftDataSet(ModelPojo modelPojo) {
		// Checks each YearValue function in an editable rule whose account cannot be resolved. It
		// collects the dimensions the function names, minus Account: the third sub-element's main
		// dimension, its non-main dimensions and its child function's DIMENSIONLIST. It then
		// throws if any of them is missing from the left Account member's dataset. A main
		// dimension of Account skips the check.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		// The model cache comes from the first row's model id and serves every row.
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null) {
				continue;
			}
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				//系统规则跳过校验
				continue;
			}
			if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}

			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
				// 等式右边无元素，直接跳过
				continue;
			}
			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
			// 获取左等式维度
			Map<String, Dimension> mainDimensionMap = modelCacheHelper.getDimensionMap(mainAccountMember.getDatasetId());
			// 排除科目维度
			Map<String, Dimension> leftDimensionMap = new HashMap<>(16);
			mainDimensionMap.forEach((k, v) -> {
				if (!SysDimensionEnum.Account.getNumber().equals(k)) {
					leftDimensionMap.put(k, v);
				}
			});
			// 获取第一个等式左等式维度
			Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
			// 验证右等式科目和等式左等式比较
			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				// 跨年份函数
				boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
						&& RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
				if (yearValueFunc) {
					String rightAccountMemberNumberString;
					// YearValue keeps its account combination in the third sub-element, at index
					// 2.
					FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
					List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
					if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
						rightAccountMemberNumberString = "";
						Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
								IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
						if (member != null) {
							rightAccountMemberNumberString = member.getNumber();
						}
					} else {
						rightAccountMemberNumberString = "";
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
								rightAccountMemberNumberString = formulaMembPojo.getNumberString();
								break;
							}
						}
					}
					// Only a YearValue without a resolvable account number is checked here.
					if (StringUtils.isBlank(rightAccountMemberNumberString)) {
						Set<String> selYVDimNumberSet = new HashSet<>(16);
						// 判断选择止起年份的维度是不是包含左边的维度
						String mainDimNumber = accFormulaPojo.getMainDimNumber();
						if (SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
							// 跨年份为科目维度  跳过验证
							continue;
						}
						selYVDimNumberSet.add(mainDimNumber);
						// 其他维度
						if (CollectionUtils.isNotEmpty(notMainMemberList)) {
							selYVDimNumberSet.addAll(notMainMemberList.stream().map(FormulaMembPojo::getDimNumber).collect(Collectors.toSet()));
						}
						FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
						if (childFormulaPojo != null) {
							// The child function is converted by reflection so its selected
							// dimension can be read.
							IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
							Map<String, Object> allValues = childFun.getAllVals();
							String dimNumber = (String) allValues
									.get(FunctionItemEnum.DIMENSIONLIST.getKey());
							selYVDimNumberSet.add(dimNumber);
						}
						// Account is dropped because the left side excludes it too.
						selYVDimNumberSet.remove(SysDimensionEnum.Account.getNumber());

						Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet,
								selYVDimNumberSet);
						// 左边数据集维度包含跨年份维度则通过
						if(selYVDimNumberSet.size() <= intersectionNumberStringSet.size()) {
							continue;
						}
						// 左右两边不存在的维度
						Collection<String> subtractNumberStringSet = CollectionUtils.subtract(selYVDimNumberSet,
								intersectionNumberStringSet);
						// Dimensions are fetched only for the missing numbers, to build the
						// message.
						Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(subtractNumberStringSet.toArray(new String[0]));
						String dimensionString = dimensionMap.entrySet().stream()
								.filter(entry -> subtractNumberStringSet.contains(entry.getKey()))
								.map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
								.sorted().collect(Collectors.joining(","));

						String formulaPojoString = StrUtils.format("{}", formulaPojo.getValueString());

						throw new KDBizException(ResManager.loadResFormat("第%1行规则中右等式“%2”设置了左式数据集不存在的维度“%3”，请检查。", "RuleErrorInfo_69", "epm-eb-formplugin",
								ruleManageRowPojo.getOrderNumberInteger(), formulaPojoString, dimensionString));
					}
				}
			}
		}
	}


	/**
	 * 跨数据集函数或者期间偏移函数 的适用范围和计算范围验证
	 * @param modelPojo
	 */
	public static void checkDifferentDataSetFunc(ModelPojo modelPojo, List<EbPeriodvariable> ebPeriodvariableList, IModelCacheHelper modelCacheHelper) {
		// For each editable rule with a right-hand side, it records whether any YearValue account
		// lies in a different dataset from the left Account member. It also records whether any
		// member element uses a BudgetPeriod variable of a non-year group type, which is a period
		// offset. A cross-dataset YearValue fails when the calculation range is NOTLEAF or ALL,
		// and also whenever a period offset is present.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();
		for (int i = 0; i < ruleManageRowPojoListSizeInt; i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null) {
				continue;
			}
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				// 系统规则跳过校验
				continue;
			}
			Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();
			if (orderNumberInteger == null || orderNumberInteger <= 0) {
				orderNumberInteger = i + 1;
				ruleManageRowPojo.setOrderNumberInteger(orderNumberInteger);
			}

			// The row's calculation range decides whether cross-dataset use is allowed.
			LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
				// 等式右边无元素，直接跳过
				continue;
			}
			String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
			Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
					leftAccountNumberString);
			// 获取左等式科目数据集
			Long leftDatasetId = mainAccountMember.getDatasetId();

			// Keyed by formula element key; only whether the map is empty is read.
			Map<String, Long> periodOffset = new HashMap<>(16);
			boolean hasDiffDataSet = false;
			// 取左右的科目，判断是否相同 获取期间偏移的标识
			String yearValueName = RuleFunctionEnum.YearValue.getName();
			// This loop scans the whole formula list from index 0, including the left element.
			for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
				String typeString = formulaPojo.getTypeString();
				if ("member".equals(typeString)) {
					// 取成员期间变量
					List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
					if (CollectionUtils.isEmpty(notMainMemberList)) {
						continue;
					}
					for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
						if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber())) {
							continue;
						}
						// Only BudgetPeriod members marked as variables count.
						if (!formulaMembPojo.isVariable()) {
							continue;
						}
						// 解析期间变量
						LambdaUtils.run(() -> {
							//根据成员的numberString，在期间变量列表中查找相同numberString的期间变量
							Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
							if (dimension == null) {
								return;
							}
							// The variable is matched by dimension id and number, and unknown
							// variables are ignored.
							EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()) );
							if (ebPeriodvariable == null) {
								return;
							}
							// 年类型的期间变量不计入期间偏移
							if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
								return;
							}
							periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
						});
					}
				} else if ("function".equals(formulaPojo.getTypeString())
						&& yearValueName.equals(formulaPojo.getToolEnumKeyString())) {
					// 取函数左右的科目，判断是否相同
					String rightAccountMemberNumberString;
					FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
					List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
					if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
						rightAccountMemberNumberString = "";
						Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
								IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
						if (member != null) {
							rightAccountMemberNumberString = member.getNumber();
						}
					} else {
						rightAccountMemberNumberString = "";
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
								rightAccountMemberNumberString = formulaMembPojo.getNumberString();
								break;
							}
						}
					}
					if (StringUtils.isBlank(rightAccountMemberNumberString)) {
						continue;
					}
					Member rightMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
							rightAccountMemberNumberString);
					Long rightDatasetId = rightMember.getDatasetId();
					// Once true, the flag stays true for later functions.
					if (!hasDiffDataSet) {
						hasDiffDataSet = !IDUtils.equals(leftDatasetId, rightDatasetId);
					}
				}
			}
			// Example: a cross-dataset YearValue with range LEAF and no period offset passes,
			// while the same rule with NOTLEAF fails.
			if (hasDiffDataSet) {
				if (LeafFeature.NOTLEAF == leafFeature || LeafFeature.ALL == leafFeature) {
					throw new KDBizException(ResManager.loadResFormat("第%1行都适用或仅非明细的规则%2函数不允许跨数据集。", "RuleErrorInfo_70", "epm-eb-formplugin", orderNumberInteger, yearValueName));
				}
			}

			// 判断期间偏移的是否可以跨数据集
			if (hasDiffDataSet && !periodOffset.isEmpty()) {
				throw new KDBizException(ResManager.loadResFormat("第%1行期间偏移的规则%2函数不允许跨数据集。", "RuleErrorInfo_71", "epm-eb-formplugin", orderNumberInteger, yearValueName));

			}
		}
	}

	/**
	 * 验证规则中同一维度是否用了2个以上视图，并设置规则使用的视图
	 * @param modelPojo
	 */
	public static void checkDifferentView(ModelPojo modelPojo, List<EbPeriodvariable> ebPeriodvariableList, IModelCacheHelper modelCacheHelper) {
		// Builds a map from each dimension id to its period-variable numbers and ids. Then, for
		// each editable row, it collects the view ids used per dimension number through
		// checkRuleManageRowPojoDifferentView. That call throws as soon as one dimension gets a
		// second view. If the row passes, the per-dimension view derived by
		// RuleUtils.getRuleViewMap is stored on the row when it is not empty.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
			return;
		}
		// 获取期间变量视图
		Map<Long, Map<String, Long>> dimViewNumberMap = new HashMap<>(16);
		// A later variable with the same dimension and number overwrites an earlier one.
		for (EbPeriodvariable ebPeriodvariable : ebPeriodvariableList) {
			dimViewNumberMap.computeIfAbsent(ebPeriodvariable.getDimensionidLong(), (k) -> {
				return Maps.newHashMapWithExpectedSize(16);
			}).put(ebPeriodvariable.getNumberString(), ebPeriodvariable.getIdLong());
		}
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			// A fresh map for each row, so views are compared only within one rule.
			Map<String, Set<Long>> dimViewMap = new HashMap<>(16);
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo == null) {
				continue;
			}
			if (Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
				// 系统规则跳过校验
				continue;
			}
			checkRuleManageRowPojoDifferentView(modelCacheHelper, i, dimViewMap, ruleManageRowPojo, dimViewNumberMap);
			// 根据生成的map 获取规则使用的视图
			Map<String, String> ruleView = RuleUtils.getRuleViewMap(modelCacheHelper, dimViewMap);
			if (!ruleView.isEmpty()) {
				ruleManageRowPojo.setRuleView(ruleView);
			}
		}
	}


	/**
	 * 单条规则判断是否有跨视图
	 * @param modelCacheHelper
	 * @param i
	 * @param dimViewMap
	 * @param ruleManageRowPojo
	 * @param dimViewNumberMap
	 */
	public static void checkRuleManageRowPojoDifferentView(IModelCacheHelper modelCacheHelper, int i,
														   Map<String, Set<Long>> dimViewMap, RuleManageRowPojo ruleManageRowPojo,
														   Map<Long, Map<String, Long>> dimViewNumberMap) {
		// Adds every view id the rule uses to dimViewMap under its dimension number. It throws on
		// the first dimension that collects two distinct view ids. The sources are the left main
		// view, range members, right members with their non-main members, the account sub-element
		// of YearValue and Recognition functions, and function dimensions checked recursively.
		// Empty view ids are never added, so they cannot conflict.
		if (ruleManageRowPojo.getOrderNumberInteger() == null
				|| ruleManageRowPojo.getOrderNumberInteger() <= 0) {
			ruleManageRowPojo.setOrderNumberInteger(i + 1);
		}
		Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();

		// 等式左边主成员视图
		String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
		// 等式左边维度
		String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();
		// 维度视图
		Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr,
				(k) -> {
					return Sets.newHashSetWithExpectedSize(16);
				});
		// The left main member's view seeds the set for the edited dimension.
		Long mainView = IDUtils.toLong(mainDimViewIdStr);
		if (IDUtils.isNotEmptyLong(mainView)) {
			viewIdSet.add(mainView);
		}
		// 循环规则范围
		List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
		Set<String> ruleRangeDimSet = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
			for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
				List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
				if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
					continue;
				}
				String dimNumberStr = ruleRangePojo.getNumberString();
				// Dimensions with range members are recorded for the functions that require a
				// range on their dimension.
				ruleRangeDimSet.add(dimNumberStr);

				for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
					viewIdSet = dimViewMap.computeIfAbsent(dimNumberStr,
							(k) -> {
								return Sets.newHashSetWithExpectedSize(16);
							});
					Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
					if (IDUtils.isNotEmptyLong(viewId)) {
						viewIdSet.add(viewId);
					}
					// Example: range members of one dimension with views 11 and 12 make the set
					// size 2, and the rule fails.
					if (viewIdSet.size() > 1) {
						// 同一维度的成员来自不同视图
						Dimension dimension = modelCacheHelper.getDimension(dimNumberStr);
						throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围的%2维度不允许跨视图，请检查。", "RuleErrorInfo_73", "epm-eb-formplugin", orderNumberInteger, dimension.getName()));
					}
				}
			}
		}
		// 循环右等式
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		for (int j = 2; j < formulaPojoList.size(); j++) {
			FormulaPojo formulaPojo = formulaPojoList.get(j);
			// 取成员视图
			if ("member".equals(formulaPojo.getTypeString())) {
				// A right member's own view is counted under the edited dimension, in the same set
				// as the left main view.
				viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr,
						(k) -> {
							return Sets.newHashSetWithExpectedSize(16);
						});
				Long memViewId = IDUtils.toLong(formulaPojo.getViewIdString());
				if (IDUtils.isNotEmptyLong(memViewId)) {
					viewIdSet.add(memViewId);
				}
				if (viewIdSet.size() > 1) {
					// 同一维度的成员来自不同视图
					Dimension dimension = modelCacheHelper.getDimension(dimensionNumberStr);
					throw new KDBizException(
							ResManager.loadResFormat("第%1行规则的%2成员%3维度不允许跨视图，请检查。", "RuleErrorInfo_74", "epm-eb-formplugin", orderNumberInteger, formulaPojo.getValueString(), dimension.getName()));
				}
				List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
				if (!CollectionUtils.isEmpty(notMainMemberList)) {
					// 非主成员维视图
					for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
						String dimNumber = formulaMembPojo.getDimNumber();
						viewIdSet = dimViewMap.computeIfAbsent(dimNumber,
								(k) -> {
									return Sets.newHashSetWithExpectedSize(16);
								});
						Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
						if (IDUtils.isNotEmptyLong(viewId)) {
							viewIdSet.add(viewId);
						}
						if (viewIdSet.size() > 1) {
							// 同一维度的成员来自不同视图
							Dimension dimension = modelCacheHelper.getDimension(dimNumber);
							throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2成员%3维度不允许跨视图，请检查。", "RuleErrorInfo_74", "epm-eb-formplugin", orderNumberInteger, formulaMembPojo.getNameString(), dimension.getName()));
						}
					}
				}
			} else if ("function".equals(formulaPojo.getTypeString())) {
				// 单独处理函数
				String functionName = formulaPojo.getToolEnumKeyString();
				// 跨年份取科目和其他维度视图
				boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
						|| RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
						|| RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
						|| RuleFunctionEnum.RecognitionP.getName().equals(functionName);
				// YearValue and the three Recognition functions hold an account combination as
				// their third sub-element. Its views are collected, and then the first child
				// function is checked. Other functions are checked directly.
				if (hasAccount) {
					FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
					// 主成员维度
					String mainDimNumber = accFormulaPojo.getMainDimNumber();
					viewIdSet = dimViewMap.computeIfAbsent(mainDimNumber,
							(k) -> {
								return Sets.newHashSetWithExpectedSize(16);
							});
					Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
					if (IDUtils.isNotEmptyLong(viewId)) {
						viewIdSet.add(viewId);
					}
					if (viewIdSet.size() > 1) {
						// 同一维度的成员来自不同视图
						Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
						throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_75", "epm-eb-formplugin", orderNumberInteger,
								functionName, dimension.getName()));
					}

					List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
					if (CollectionUtils.isNotEmpty(notMainMemberList)) {
						// 非主成员视图
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							String dimNumber = formulaMembPojo.getDimNumber();
							viewIdSet = dimViewMap.computeIfAbsent(dimNumber,
									(k) -> {
										return Sets.newHashSetWithExpectedSize(16);
									});
							Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
							if (IDUtils.isNotEmptyLong(formulaMemViewId)) {
								viewIdSet.add(formulaMemViewId);
							}
							if (viewIdSet.size() > 1) {
								Dimension dimension = modelCacheHelper.getDimension(dimNumber);
								throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_75", "epm-eb-formplugin", orderNumberInteger,
										functionName, dimension.getName()));
							}
						}
					}
					// 第一个子函数
					checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet,
							formulaPojo.getChildFormulaPojo(), dimViewNumberMap);
				} else {
					// 非跨年份验证
					checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet,
							formulaPojo, dimViewNumberMap);
				}
			}
		}
	}

	/**
	 * 验证函数中维度不跨视图，
	 * 需要同视图的函数其维度在适用范围中指定成员
	 * @param formulaPojo
	 */
	private static void checkChildFunctionDifferentView(IModelCacheHelper modelCacheHelper,
														Map<String, Set<Long>> dimViewMap, Integer orderNumberInteger, Set<String> ruleRangeDimSet,
														FormulaPojo formulaPojo, Map<Long, Map<String, Long>> dimViewNumberMap) {
		// Converts the element to a rule function and adds its views to dimViewMap. This covers
		// every dimension of a Member function's DIMGROUP combination, then the DIMENSIONLIST
		// dimension and its child function, then the DIMENSIONLIST2 dimension and its second
		// child. Dimensions in View.NoViewDimNums are skipped. For functions flagged by
		// isWithScopeSameViewFunction, each such dimension must have members in the rule range. A
		// null element returns at once.
		if (formulaPojo == null) {
			return;
		}
		IRuleFunction function = functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
		String functionName = function.getFunctionName();
		Map<String, Object> allValues = function.getAllVals();

		// 成员函数且带维度组合
		if (functionName.equals(RuleFunctionEnum.Member.getName())
				&& allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey())) {
			// 取维度组合中所有成员视图
			String keyInfo = (String) allValues
					.get(FunctionItemEnum.DIMGROUP.getKey());
			// DIMGROUP holds the combination as JSON, which is read into a FormulaMemberPojo.
			FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo,
					FormulaMemberPojo.class);
			for (DimMemberPojo refDimMember : formulaMemberPojo.getRefDimMembers()) {
				String dimNumber = refDimMember.getDimNumber();
				if (View.NoViewDimNums.contains(dimNumber)) {
					continue;
				}
				Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimNumber,
						(k) -> {
							return Sets.newHashSetWithExpectedSize(16);
						});
				Long viewId = refDimMember.getViewId();
				if (IDUtils.isNotEmptyLong(viewId)) {
					viewIdSet.add(viewId);
				}
				if (viewIdSet.size() > 1) {
					Dimension dimension = modelCacheHelper.getDimension(dimNumber);
					throw new KDBizException(
							ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76", "epm-eb-formplugin",
									orderNumberInteger, functionName, dimension.getName()));
				}
			}
		}

		// 取函数维度
		String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
		// With no first dimension, the second dimension and both children are not examined.
		if (StringUtils.isBlank(dimNumber) || View.NoViewDimNums.contains(dimNumber)) {
			return;
		}
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		// 判断范围内有没有成员
		if (RuleFunctionEnum.isWithScopeSameViewFunction(functionName)) {
			// Example: a flagged function on a dimension absent from ruleRangeDimSet fails, asking
			// for a member range on that dimension.
			boolean contain = ruleRangeDimSet.contains(dimNumber);
			if (!contain) {// 适用范围未指定该维度成员
				throw new KDBizException(ResManager.loadResFormat("第%1行规则使用了%2函数，适用范围%3维度必须指定成员范围。", "RuleErrorInfo_77", "epm-eb-formplugin",
						orderNumberInteger, functionName, dimension.getName()));
			}
		}

		Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimNumber,
				(k) -> {
					return Sets.newHashSetWithExpectedSize(16);
				});
		Long modelId = modelCacheHelper.getModelobj().getId();
		Map<String, Long> viewNumberMap = dimViewNumberMap.get(dimension.getId());
		// The view id is resolved from the function's values under the allvals_view_number key,
		// using this dimension's period-variable numbers.
		Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(),
				"allvals_view_number", modelId, viewNumberMap);
		if (IDUtils.isNotEmptyLong(viewId)) {
			viewIdSet.add(viewId);
		}
		if (viewIdSet.size() > 1) {
			throw new KDBizException(
					ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76", "epm-eb-formplugin",
							orderNumberInteger, functionName, dimension.getName()));
		}
		// 判断子函数
		if (formulaPojo.getChildFormulaPojo() != null) {
			checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet,
					formulaPojo.getChildFormulaPojo(), dimViewNumberMap);
		}
		// The second dimension goes through the same steps with its own view key,
		// allvals_view_number_2.
		String dimNumber2 = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
		if (StringUtils.isBlank(dimNumber2) || View.NoViewDimNums.contains(dimNumber2)) {
			return;
		}

		dimension = modelCacheHelper.getDimension(dimNumber2);
		if (RuleFunctionEnum.isWithScopeSameViewFunction(functionName)) {
			boolean contain = ruleRangeDimSet.contains(dimNumber2);
			if (!contain) {// 适用范围未指定该维度成员
				throw new KDBizException(ResManager.loadResFormat("第%1行规则使用了%2函数，适用范围%3维度必须指定成员范围。", "RuleErrorInfo_77", "epm-eb-formplugin",
						orderNumberInteger, functionName, dimension.getName()));
			}
		}

		viewIdSet = dimViewMap.computeIfAbsent(dimNumber2,
				(k) -> {
					return Sets.newHashSetWithExpectedSize(16);
				});
		viewNumberMap = dimViewNumberMap.get(dimension.getId());
		viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber2, Collections.emptyMap(),
				"allvals_view_number_2", modelId, viewNumberMap);
		if (IDUtils.isNotEmptyLong(viewId)) {
			viewIdSet.add(viewId);
		}
		if (viewIdSet.size() > 1) {
			throw new KDBizException(
					ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76", "epm-eb-formplugin",
							orderNumberInteger, functionName, dimension.getName()));
		}
		// 判断子函数 2
		if (formulaPojo.getChildFormulaPojo2() != null) {
			checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet,
					formulaPojo.getChildFormulaPojo2(), dimViewNumberMap);
		}
	}

	/**
	 * 根据规则中维度的视图情况判断是否需要升级旧规则
	 */
	public static boolean checkRuleViewNeedUpgrade(ModelPojo modelPojo) {
		// Returns true when a dimension that has views lacks a view id anywhere in a rule. The
		// places checked are the left main member, range members, right members' non-main members,
		// the account combination of YearValue and Recognition functions, and a function's
		// selected member. On true, it asks UpdateOldRuleService to upgrade the model's old rules.
		// Read-only rows are checked too.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
			return false;
		}
		boolean needUpdateRule = false;
		Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance()
				.queryDimViewMap(modelIdLong);
		for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
			RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if (ruleManageRowPojo.getOrderNumberInteger() == null
					|| ruleManageRowPojo.getOrderNumberInteger() <= 0) {
				ruleManageRowPojo.setOrderNumberInteger(i + 1);
			}
			Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();
			String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
			String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();
			Long mainView = IDUtils.toLong(mainDimViewIdStr);
			// A missing main view on a dimension that has views stops scanning the rows at once.
			if (dimHasView(dimensionNumberStr) && IDUtils.isEmptyLong(mainView)) {
				needUpdateRule = true;
				break;
			}
			// 循环规则范围
			List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
			if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
				for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
					List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
					if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
						continue;
					}
					String dimNumberStr = ruleRangePojo.getNumberString();
					for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
						Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
						if (dimHasView(dimNumberStr) && IDUtils.isEmptyLong(viewId)) {
							needUpdateRule = true;
							break;
						}
					}
				}
			}
			// 循环右等式
			List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
			for (int j = 2; j < formulaPojoList.size(); j++) {
				FormulaPojo formulaPojo = formulaPojoList.get(j);
				// 取成员视图
				if ("member".equals(formulaPojo.getTypeString())) {
					List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
					if (!CollectionUtils.isEmpty(notMainMemberList)) {
						// 非主成员视图
						for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
							String dimNumber = formulaMembPojo.getDimNumber();
							Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
							if (dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
								needUpdateRule = true;
								break;
							}
						}
					}
				} else if ("function".equals(formulaPojo.getTypeString())) {
					// 单独处理函数
					String functionName = formulaPojo.getToolEnumKeyString();
					// 跨年份取科目和其他维度视图
					boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
							|| RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
							|| RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
							|| RuleFunctionEnum.RecognitionP.getName().equals(functionName);
					// The flag is passed through the function check, which can only set it to true
					// and never clears it.
					if (hasAccount) {
						FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
						// 主成员维度
						String mainDimNumber = accFormulaPojo.getMainDimNumber();
						Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
						if (dimHasView(mainDimNumber) && IDUtils.isEmptyLong(viewId)) {
							needUpdateRule = true;
							break;
						}
						List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
						if (CollectionUtils.isNotEmpty(notMainMemberList)) {
							// 非主成员视图
							for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
								String dimNumber = formulaMembPojo.getDimNumber();
								Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
								if (dimHasView(dimNumber) && IDUtils.isEmptyLong(formulaMemViewId)) {
									needUpdateRule = true;
									break;
								}
							}
						}
						// 第一个子函数
						needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger,
								formulaPojo.getChildFormulaPojo(), needUpdateRule, dimViewMap);
					} else {
						// 非跨年份验证
						needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger,
								formulaPojo, needUpdateRule, dimViewMap);
					}
				}
			}
		}
		if (needUpdateRule) {
			// The upgrade is dispatched through the epm/eb business service with the model id and
			// true.
			DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule",
					new Object[]{modelIdLong, true});
		}
		return needUpdateRule;
	}

	/**
	 * 判断函数中的视图是否为空
	 * @param modelCacheHelper
	 * @param orderNumberInteger
	 * @param formulaPojo
	 * @param needUpdateRule
	 * @param dimViewMap
	 * @return
	 */
	private static boolean checkChildFunctionViewNeedUpgrade(IModelCacheHelper modelCacheHelper, Integer orderNumberInteger,
															 FormulaPojo formulaPojo, boolean needUpdateRule,
															 Map<Long, Map<String, Long>> dimViewMap) {
		// Follows child functions down to the innermost one and checks only that one. CurrMBR, a
		// blank or view-less dimension, or a function with neither DIMEMBER nor DIMEMBERRANGE
		// values need nothing. Otherwise a view id that resolves empty sets the flag. In all other
		// cases the incoming flag is returned unchanged.
		if (formulaPojo == null) {
			return needUpdateRule;
		}
		if (formulaPojo.getChildFormulaPojo() != null) {
			needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger,
					formulaPojo.getChildFormulaPojo(), needUpdateRule, dimViewMap);
		} else {
			// The innermost function is converted by reflection so its values can be read.
			IRuleFunction function = functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
			if (RuleFunctionEnum.CurrMBR.getName().equals(function.getFunctionName())) {
				return needUpdateRule;
			}
			Map<String, Object> allValues = function.getAllVals();
			// 取函数维度
			String dimNumber = (String) allValues
					.get(FunctionItemEnum.DIMENSIONLIST.getKey());
			if (StringUtils.isBlank(dimNumber) || View.NoViewDimNums.contains(dimNumber)) {
				return needUpdateRule;
			}
			if (!allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())
					&& !allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
				return needUpdateRule;
			}
			Long modelId = modelCacheHelper.getModelobj().getId();
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			// View numbers here come from the model's dimension-view map, not from period
			// variables as in checkChildFunctionDifferentView.
			Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
			Long viewId = RuleFunctionUtils.getDimensionViewId(allValues, dimNumber, Collections.emptyMap(),
					"allvals_view_number", modelId, viewNumberMap);
			if (IDUtils.isEmptyLong(viewId)) {
				needUpdateRule = true;
			}
		}
		return needUpdateRule;
	}

	/**
	 * True for a non-blank dimension number not listed in View.NoViewDimNums; blank or null gives
	 * false.
	 */
	public static boolean dimHasView(String dimensionNumber) {
		if (StringUtils.isBlank(dimensionNumber)) {
			return false;
		}
		return !View.NoViewDimNums.contains(dimensionNumber);
	}
	
}
