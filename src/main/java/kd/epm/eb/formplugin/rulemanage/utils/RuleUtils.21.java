package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.variable.OffsetTypeEnum;
import kd.epm.eb.common.pojo.CustomPropertyPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfigEnum;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for the rule management pages: building view maps, opening
 * member and dimension selection pages, preparing job form info, saving rule
 * defined configuration, binding rules to templates, and collecting rule numbers.
 */
public class RuleUtils {

	/**
	 * Obtain the ruleViewMap.
	 *
	 * @param modelCacheHelper
	 * @param dimViewMap       所有维度的视图数据, key:维度编码, value:该维度的视图id集合
	 * @return 需要视图的维度的视图编码,如果维度无视图报错,</br>
	 * key:维度编码,value:视图编码
	 */
	public static Map<String, String> getRuleViewMap(IModelCacheHelper modelCacheHelper,
													 Map<String, Set<Long>> dimViewMap) {
		// A null or empty input returns an immutable empty map, so callers must not add to the
		// result.
		if(dimViewMap == null || dimViewMap.isEmpty()){
			return Collections.emptyMap();
		}

		Map<String, String> ruleView = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : dimViewMap.entrySet()) {
			String dimNum = entry.getKey();

			// Blank keys and dimensions listed in View.NoViewDimNums are skipped, so they never
			// appear in the result and never raise the no-view error.
			if (StringUtils.isBlank(dimNum) || View.NoViewDimNums.contains(dimNum)) {
				continue;
			}
			Set<Long> _viewIdSet = entry.getValue();

			if (CollectionUtils.isEmpty(_viewIdSet)) {
				// “%1”维度无视图，请检查。
				throw new KDBizException(ResManager.loadResFormat ("“%1”维度无视图，请检查。",
						"RuleErrorInfo_81", "epm-eb-formplugin",dimNum));
			}
			Dimension dimension = modelCacheHelper.getDimension(dimNum);
			// Only the first id of the set is used, so for a set with several ids the chosen view
			// depends on the set's iteration order.
			View view = dimension.getView(_viewIdSet.iterator().next());
			// A view id the dimension does not know is skipped silently rather than reported.
			if (view != null) {
				ruleView.put(dimNum, view.getNumber());
			}
		}
		return ruleView;
	}

	/**
	 * Get the view number by dimension and view id.
	 *
	 * @param dimension
	 * @param viewId
	 * @return 视图编码,维度或视图不存在时返回""
	 */
	public static String getViewNumberByViewId(Dimension dimension, Long viewId) {
		String viewNum = "";
		if (dimension == null) {
			return viewNum;
		}
		View view = dimension.getView(viewId);
		if (view != null) {
			viewNum = view.getNumber();
		}
		return viewNum;
	}

	/**
	 * 弹出显示自定义属性维度成员面板
	 *
	 * @param formView 当前视图
	 * @param modelCacheHelper modelCache
	 * @param memberPropCache memberPropCache
	 * @param viewIdLong view
	 * @param customPropertyPojo 自定义属性structure
	 */
	public static void openCustomPropertyMemberBox(IFormView formView,
												   IModelCacheHelper modelCacheHelper,
												   MemberPropCache memberPropCache,
												   Long viewIdLong,
												   CustomPropertyPojo customPropertyPojo) {
		List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCacheHelper,
				memberPropCache,
				viewIdLong,
				customPropertyPojo.getDimensionNumberString(),
				customPropertyPojo.getCustomPropertyNumberString(),
				customPropertyPojo.getCustomPropertyValueNumberString());
		// The title pieces are joined with no separator, e.g. "(" + dimension + "-" + property +
		// "-" + value + ")" followed by the message text.
		List<String> pageTitleStringList = new LinkedList<>();
		pageTitleStringList.add("(");
		pageTitleStringList.add(customPropertyPojo.getDimensionNameString());
		pageTitleStringList.add("-");

		pageTitleStringList.add(customPropertyPojo.getCustomPropertyNameString());
		pageTitleStringList.add("-");
		pageTitleStringList.add(customPropertyPojo.getCustomPropertyValueNameString());
		pageTitleStringList.add(")");
		// With no members only a tip is shown and no entry page is opened.
		if (CollectionUtils.isEmpty(memberList)) {
			pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空。",
					"RuleManagePlugin3_5",
					"epm-eb-formplugin", new Object[0]));
			formView.showTipNotification ( String.join ( "",
					pageTitleStringList ) );
			return;
		}

		DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
		pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员",
				"RuleManagePlugin3_4",
				"epm-eb-formplugin", new Object[0]));
		dynamicEntryEntityPojo.setPageTitleString ( String.join ( "",
				pageTitleStringList ) );
		Map<String, String> headerMap = new LinkedHashMap<> ( 16 );
		headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin", new Object[0]));
		headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin", new Object[0]));
		dynamicEntryEntityPojo.setHeaderMap ( headerMap );
		List<Map<String, String>> rowMapList = new LinkedList<> (  );
		dynamicEntryEntityPojo.setRowMapList ( rowMapList );
		for(Member member : memberList) {
			// Row keys must match the headerMap keys "number" and "name" for the columns to be
			// filled.
			Map<String, String> rowMap = new LinkedHashMap< > ( 2 );
			rowMap.put ( "number",
					member.getNumber () );
			rowMap.put ( "name",
					member.getName () );
			rowMapList.add ( rowMap );
		}
		dynamicEntryEntityPojo.setOnlyCloseButtonBoolean ( true );
		DynamicEntryEntityUtils.openDynamicEntryEntity(formView,
				dynamicEntryEntityPojo,
				null);
	}
	/**
	 * 按编辑位置处理规则数据集
	 *
	 * @param uuidString         编辑公式的uuid
	 * @param ruleManageRowPojo 编辑行行对象
	 */
	public static Long getRangeDatasetId(String uuidString, RuleManageRowPojo ruleManageRowPojo) {
		// Returns 0 for a null row, an empty formula list, or when no member entry follows the
		// Range.
		Long rangeDatasetId = 0L;
		if (ruleManageRowPojo == null) {
			return rangeDatasetId;
		}
		int index = 0;
		List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
		if (CollectionUtils.isEmpty(formulaPojoList)) {
			return rangeDatasetId;
		}
		if (StringUtils.isNotBlank(uuidString)) {
			for (int i = 0; i < formulaPojoList.size(); i++) {
				FormulaPojo pojo = formulaPojoList.get(i);
				if (pojo.getUuidString().equals(uuidString)) {
					index = i;
					break;
				}
			}
		} else {
			// With no uuid the edit position is taken as the last formula entry. An unmatched uuid
			// leaves index at 0.
			index = formulaPojoList.size() - 1;
		}
		int indexRange = 0;
		// 向前查找编辑位置所在的Range()
		for (int i = index; i > 0; i--) {
			FormulaPojo pojo = formulaPojoList.get(i);
			if (pojo.getValueString().contains("Range")) {
				indexRange = i;
				break;
			}
		}
		// Only the first "member" entry after the Range decides the result; the loop breaks after
		// it even when no account member is resolved, leaving 0.
		for (int i = indexRange + 1; i < formulaPojoList.size(); i++) {
			FormulaPojo pojo = formulaPojoList.get(i);
			if (pojo == null || !pojo.getTypeString().equals("member")) {
				continue;
			}
			String accountMemNum = "";
			// 如果科目放在行上
			if (ruleManageRowPojo.getDimensionNumberString().equals(SysDimensionEnum.Account.getNumber())) {
				accountMemNum = pojo.getNumberString();
			} else {
				// 如果科目放在列上
				List<FormulaMembPojo> notMainMemberList = pojo.getNotMainMemberList();
				if (CollectionUtils.isNotEmpty(notMainMemberList)) {
					for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
						if (formulaMembPojo.getDimNumber().equals(SysDimensionEnum.Account.getNumber())) {
							accountMemNum = formulaMembPojo.getNumberString();
							break;
						}
					}
				}
			}
			// 取Range()后第一个成员的科目所属数据集
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
			// If no account number was found, accountMemNum stays "" and the lookup is made with
			// that value.
			Member member = modelCacheHelper.getMember ( SysDimensionEnum.Account.getNumber (), null, accountMemNum);
			if (member != null) {
                rangeDatasetId = member.getDatasetId();
            }
            break;
		}
		return rangeDatasetId;
	}

	/**
	 * 设置成员是否为变量，期间变量另设置是否为年偏移
	 *
	 * @param formulaMembPojo 模板
	 * @param modelId         体系ID
	 * @param numberString    维度成员编码
	 */
	public static void handleFormulaMembPojoVariable(FormulaMembPojo formulaMembPojo, Long modelId, String numberString) {
		// 效验传入参数
		if (formulaMembPojo == null || IDUtils.isEmptyLong(modelId)) {
			// Both a null pojo and an empty model id are rejected before any flag is changed.
			throw new KDBizException("Invalid input parameters.");
		} else {
			// 设置是否是变量
			boolean variable = StringUtils.isNotBlank(numberString)
					&& numberString.startsWith("@");
			formulaMembPojo.setVariable(variable);
            //设置是否是年偏移变量
			if(SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && variable){
				QFilter qFilter = new QFilter("model", "=", modelId);
				qFilter.and("number", "=", numberString);
				DynamicObjectCollection periodVars = QueryServiceHelper.query("eb_periodvariable",
						"offsettype", qFilter.toArray());
				if(CollectionUtils.isNotEmpty(periodVars)){
					DynamicObject periodVar = periodVars.get(0);
					formulaMembPojo.setYearOffsetVar(OffsetTypeEnum.YEAR_OFFSET.getKey().equals(periodVar.getString("offsettype")));
				}
			}
		}
	}
	/**
	 * 显示维度选择页面，预选已设置的非叶子存储维度
	 *
	 * @param formView 当前视图
	 */
	public static void showEpmDimensionPage(IFormPlugin plugin, IFormView formView, RuleManageRowPojo ruleManageRowPojo, List<Dimension> dimensions, List<QFilter> qFilterList) {
		//动态实体
		ListShowParameter showParameter = new ListShowParameter();
		//页面id
		showParameter.setFormId("bos_listf7");
		// 页面标识
		showParameter.setBillFormId("epm_dimension");
		showParameter.setLookUp(true);
		//关闭回调
		showParameter.setCloseCallBack(new CloseCallBack(plugin, "backShowNotLeafStoreDim"));
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("950");
		styleCss.setHeight("600");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// 按dseq排序
		showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq"));
		showParameter.setShowTitle(false);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		//弹窗名称
		showParameter.setCaption(ResManager.loadKDString("请选择维度", "RuleRangeJsAction_2", "epm-eb-formplugin", new Object[]{}));
		List<String> notLeafStoreDimStringList = ruleManageRowPojo.getNotLeafStoreDimStringList();
		if (CollectionUtils.isNotEmpty(notLeafStoreDimStringList)) {
			// On duplicate dimension numbers the first dimension wins. Numbers not in the list are
			// skipped, so they are not preselected.
			Map<String, Dimension> dimensionMap = dimensions.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
			Set<Long> selDimSet = new HashSet<>(notLeafStoreDimStringList.size());
			for(String dimNum:notLeafStoreDimStringList){
				Dimension dimension = dimensionMap.get(dimNum);
				if(dimension==null){
					continue;
				}
				selDimSet.add(dimension.getId());
			}
			showParameter.setSelectedRows(selDimSet.toArray());
		}
		formView.showForm(showParameter);
	}
	/**
	 * 处理选中的非叶子存储维度信息
	 * @param returnData 返回数据
	 * @param ruleManageRowPojo 行数据对象
	 */
	public static void handleNotLeafStoreDims(ListSelectedRowCollection returnData, RuleManageRowPojo ruleManageRowPojo){
		// Selected rows are mapped to dimension ids; ids not in the business model's dimensions
		// are dropped, so the number list and the name list stay aligned.
		List<Long> selectDims = returnData.stream().map(e -> IDUtils.toLong(e.getPrimaryKeyValue())).collect(Collectors.toCollection(Lists::newArrayList));
		long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
		long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
		List<Dimension> dimensions = modelCacheHelper.getDimensionListByBusModel(businessModelIdLong);
		Map<Long, Dimension> dimensionMap = dimensions.stream().collect(Collectors.toMap(BaseCache::getId, v -> v, (v1, v2) -> v1));
		List<String> selectDimNums = new ArrayList<>(selectDims.size());
		List<String> selectDimNames = new ArrayList<>(selectDims.size());
		for(Long selectDim:selectDims){
			Dimension dimension = dimensionMap.get(selectDim);
			if(dimension==null){
				continue;
			}
			selectDimNums.add(dimension.getNumber());
			selectDimNames.add(dimension.getName());
		}
		ruleManageRowPojo.setNotLeafStoreDimStringList(selectDimNums);
		// Names are stored as one comma-joined string in selection order, e.g. names A and B give
		// "A,B".
		ruleManageRowPojo.setNotLeafStoreDimListString(StringUtils.join(selectDimNames, ","));
	}

	/**
	 * 获取任务表单
	 * @param paramMap 参数
	 * @param taskClassName 类名
	 * @param caption 标题
	 * @param closeCallBack callback
	 * @return 任务表单信息
	 */
	public static JobFormInfo getJobFormInfo (Map<String, Object> paramMap, String taskClassName,
		String caption, CloseCallBack closeCallBack) {
		JobInfo jobInfo = new JobInfo();
		// Each call gets a new random job id, so repeated calls create separate jobs.
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setFailNotify(true);
		jobInfo.setSuccessNotify(true);
		// The job timeout is 600000 ms (10 minutes); the form timeout below is 10000, a separate
		// value on the form.
		jobInfo.setTimeout(600000);
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(UserUtils.getUserId());
		jobInfo.setTaskClassname(taskClassName);
		jobInfo.setParams(paramMap);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setTimeout(10000);
		jobFormInfo.setCaption(caption);
		jobFormInfo.setCloseCallBack(closeCallBack);
		return jobFormInfo;
	}
	/**
	 * 保存单据规则定义配置
	 * @param ruleIds
	 * @param ruleDefinedConfig
	 * @param ruleDefinedConfigEnum
	 */
	public static void saveRuleDefinedConfig( List< Long > ruleIds,  RuleDefinedConfig ruleDefinedConfig, RuleDefinedConfigEnum ruleDefinedConfigEnum ){
		// Nothing is loaded or saved for an empty id list or a null config.
		if(CollectionUtils.isEmpty(ruleIds) || ruleDefinedConfig == null) {
			return;
		}
		QFilter qFilter = new QFilter("id", "in", ruleIds);
		DynamicObject[] ruleDynList = BusinessDataServiceHelper.load("eb_bizruleset", "modifier,modifydate,definedconfig", qFilter.toArray());
		if (ruleDynList == null || ruleDynList.length == 0) {
			return;
		}
		Long userId = UserUtils.getUserId();
		// One user id and one timestamp are shared by every rule saved in this call.
		Date now = TimeServiceHelper.now();
		for(DynamicObject ruleDyn:ruleDynList){
			String definedConfigStr = ruleDyn.getString("definedconfig");
			// A rule with no stored config takes the whole incoming config, whatever the enum
			// says.
			if(StringUtils.isEmpty(definedConfigStr)){
				// 无已存配置时直接保存入参配置
				ruleDyn.set("definedconfig", SerializationUtils.toJsonString(ruleDefinedConfig));
			}else{
				RuleDefinedConfig dbRuleDefinedConfig = (RuleDefinedConfig) SerializationUtils.fromJsonString( definedConfigStr, RuleDefinedConfig.class);
				// With a stored config, only the part named by the enum is merged into it; for any
				// other enum value, or null, the stored config is written back unchanged apart
				// from modifier and date.
				if(ruleDefinedConfigEnum == RuleDefinedConfigEnum.SHREK_PAGE_TYPE){
                    // 如果当前入参是页面类型配置
                    ShrekPageTypeConfig shrekPageTypeConfig = ruleDefinedConfig.getShrekPageTypeConfig();
                    ShrekPageTypeConfig dbShrekPageTypeConfig = dbRuleDefinedConfig.getShrekPageTypeConfig();
                    // The stored page type config is updated field by field, so any of its fields
                    // not copied here are kept.
                    if(dbShrekPageTypeConfig != null){
                        dbShrekPageTypeConfig.setShrekPageType(shrekPageTypeConfig.getShrekPageType());
                        dbShrekPageTypeConfig.setCustomShrekPage(shrekPageTypeConfig.getCustomShrekPage());
                        dbShrekPageTypeConfig.setCustomShrekCartPage(shrekPageTypeConfig.getCustomShrekCartPage());
                    }else{
                        dbRuleDefinedConfig.setShrekPageTypeConfig(shrekPageTypeConfig);
                    }
                }else if(ruleDefinedConfigEnum == RuleDefinedConfigEnum.SHREK_REALNUMCALC){
					Boolean shrekRealNumCalc = ruleDefinedConfig.getShrekRealNumCalc();
					dbRuleDefinedConfig.setShrekRealNumCalc(shrekRealNumCalc);
				}else if(ruleDefinedConfigEnum == RuleDefinedConfigEnum.ALGO_EXEC_OLAP_RULE){
					// isAlgoExecOlapRule returns a primitive, so the stored flag is always
					// overwritten, false included.
					boolean algoExecOlapRule = ruleDefinedConfig.isAlgoExecOlapRule();
                    dbRuleDefinedConfig.setAlgoExecOlapRule(algoExecOlapRule);
				}
				// 保存
				ruleDyn.set("definedconfig", SerializationUtils.toJsonString(dbRuleDefinedConfig));
			}
			ruleDyn.set("modifier", userId);
            ruleDyn.set("modifydate", now);
		}
		// All loaded rules are saved in a single call after every change has been made.
		SaveServiceHelper.save(ruleDynList);
	}

	/**
	 * 异步将规则重新绑定到模板上
	 * @param ruleReleasePojo
	 * @param ruleIdLongList
	 * @param traceId
	 */
	public static void syncRuleReleaseBindTemplate(RuleReleasePojo ruleReleasePojo, List<Long> ruleIdLongList, String traceId) {
		// Runs on the common pool and returns at once. The caller gets no result or exception, so
		// the trace id is passed explicitly to keep the worker's request context linked.
		EpmThreadPools.CommPools.execute(() -> {
			ruleReleaseBindTemplate(ruleReleasePojo, ruleIdLongList, traceId);
		});
	}

	/**
	 * 重新创建规则与模板的关联关系
	 * @param ruleReleasePojo 包含体系ID和业务模型ID
	 * @param ruleIdLongList
	 * @param traceId
	 */
	public static void ruleReleaseBindTemplate(RuleReleasePojo ruleReleasePojo, List<Long> ruleIdLongList, String traceId) {
		// The thread-local flag and trace id are set on the running thread before the relation
		// calls, which then run under them.
		EpmThreadLocalUtils.setDimNoCheckVersion(ruleReleasePojo.getModelIdLong());
		RequestContext.getOrCreate().setTraceId(traceId);
		/*
		 * 按业务控制范围重新关联规则与模板
		 */
		RuleRelationService.getInstance()
				.reassignRuleToTemplateByBizctrlrange(ruleReleasePojo.getBusinessModelIdLong(),
						Sets.newHashSet(ruleIdLongList),
						true);
		/*
		 * 重新关联规则与应用模板
		 */
		RuleRelationService.getInstance()
				.reassignRuleToApplyTemplate(ruleReleasePojo.getBusinessModelIdLong(),
						ruleReleasePojo.getModelIdLong(),
						true);
	}

	/**
	 * 获取符合条件的规则编码
	 * @param qFilter 规则筛选条件
	 * @return	规则编码组成的组
	 */
	public static String getRuleNumStr(QFilter qFilter){
		// A null filter returns "" without querying.
		if(qFilter == null){
			return "";
		}
		DynamicObjectCollection releaseRules = QueryServiceHelper
				.query( "eb_bizruleset",
						"id,number",
						qFilter.toArray() );
		if(CollectionUtils.isEmpty(releaseRules)){
			return "";
		}
		// The numbers keep query order and are joined with ",", e.g. rules R1 and R2 give "R1,R2";
		// no matching rule gives "".
		List<String> ruleNumbers = releaseRules.stream()
				.map(e -> e.getString("number"))
				.collect(Collectors.toList());
		return StringUtils.join(ruleNumbers, ",");
	}

}
