/*
 * Serves as the server-side entry point for the Excel client: each public method forwards a call
 * to a dimension, system, formula, report-opening, report-query, task, submit or reporting-task
 * helper. Every call builds a new helper object, and the class keeps no instance fields, so no
 * state carries over between calls except the shared static logger. Report-editing calls arrive as
 * one JSON string, which fastjson maps onto ExcelOpenReportParams before the typed object goes to
 * a new ExcelOpenReportHelper. Most other calls pass their parameter map through unchanged. A few
 * methods do their own work: looking up a ParamEnum by name for parameter settings, choosing which
 * member list to return for a reporting task, and building download parameters.
 */
package kd.epm.eb.formplugin.excel;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeAssignEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelUserInfoEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelApiOutput;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelDimRangeUserInfo;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.formula.ExcelFormula;
import kd.epm.eb.formplugin.excel.report.ExcelBgTaskExecuteHelper;
import kd.epm.eb.formplugin.excel.report.ExcelOpenReportHelper;
import kd.epm.eb.formplugin.excel.report.ExcelReportHelper;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelQueryOlap;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuery;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQueryHelper;
import kd.epm.eb.formplugin.excel.reportQuery.ExcelReportQuerySchema;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitCommon;
import kd.epm.eb.formplugin.excel.submit.ExcelReportSubMitHelper;
import kd.epm.eb.formplugin.regularreport.helper.ReportingTaskServiceHelper;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqMember;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqUserInfo;
import kd.epm.eb.formplugin.regularreport.helper.dto.Model;
import kd.epm.eb.formplugin.regularreport.helper.dto.ReportingTask;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

/**
 * Has no instance fields, so one instance can serve any number of calls and threads; anything that
 * persists must live in the helpers or the services they call.
 */
public class ExcelApiService {

	/**
	 * Only the two parameter-setting methods write to this logger.
	 */
	private static final Log log = LogFactory.getLog(ExcelApiService.class);

	/**
	 * The keys this map must hold are read inside ExcelDimension, not here; this class only
	 * forwards the map.
	 */
	public boolean hasDimPerm(Map<String, Object> param) {
		return new ExcelDimension().hasDimPerm(param);
	}

	public Object getModelList(Map<String, Object> param) {
		return new ExcelDimension().getModelList(param);
	}

	//进入Excel获取当前任务的业务对象
	public Object getBizScopeList(Map<String, Object> param) {
		return new ExcelDimension().getBizScopeList(param);
	}

	public Object getBizModelList(Map<String, Object> param) {
		return new ExcelDimension().getBizModelList(param);
	}

	public Object getBizModelDimensionList(Map<String, Object> param) {
		return new ExcelDimension().getBizModelDimensionList(param);
	}

	public Object getDynamicObject(Map<String, Object> param) {
		return new ExcelDimension().getDynamicObject(param);
	}

	public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) {
		return new ExcelDimension().getMemberByModelId(param);
	}

	/**
	 * Unlike its neighbours, this takes the model id directly rather than inside a parameter map.
	 */
	public Map<String, List<String>> getScenePeriodMap(Long modelid) {
		return new ExcelDimension().getScenePeriodMap(modelid);
	}

	public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param) {
		return new ExcelDimension().getDimensionByModelId(param);
	}

	public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param) {
		return new ExcelDimension().getPropertyByModelId(param);
	}

	/**
	 * Takes a primitive model id, so the caller must resolve it before calling, because no map
	 * conversion happens here.
	 */
	public ExcelUserInfoEntity getUserInfo(long modelId) {
		return new ExcelSystem().getUserInfo(modelId);
	}

	public LicenseCheckResult checkLicense() {
		return new ExcelSystem().checkLicense();
	}

	/**
	 * 版本信息
	 */
	public Map<String, String> getEpmServerVersion() {
		return new ExcelSystem().getEpmServerVersion();
	}

	/**
	 * 获取EPM客户端架构包信息
	 */
	public DynamicObject getEpmClientPackageInfoByVersion(Map<String, Object> param) {
		return new ExcelSystem().getEpmClientPackageInfoByVersion(param);
	}

	public String getVersion() {
		return new ExcelSystem().getVersion();
	}

	/**
	 * 业务对象上是否有权限
	 */
	public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
		return new ExcelSystem().getEPMPermMap(param);
	}

	/**
	 * 用户可见维度成员
	 */
	public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param) {
		return new ExcelDimension().getDynamicOrStaticMembers(param);
	}

    /**
     * 管理方案
     */
    public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
       return new ExcelDimension().getCslSchemeByModelId(param);
    }

    /**
     *  查询枚举值
     */
    public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param) {
        return new ExcelDimension().getEnumValueByModelId(param);
    }

	/**
	 * getV、setV对query、update
	 */
	public Map<String, Object> getV(Map<String, Object> param) {
		return new ExcelFormula().getV(param);
	}

	/**
	 * getV、setV对query、update
	 */
	public Map<String, Object> setV(Map<String, Object> params) {
		return new ExcelFormula().setV(params);
	}

	public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
		return new ExcelDimension().getUserPermissionMember(param);
	}

	/**
	 * 初始化，并且进入excel，此时当前excel不是虚拟模型
	 */
	public LinkedHashMap<String, Object> excelFirstRefreshData(String param) {
		// fastjson maps the request JSON onto ExcelOpenReportParams by property name, and each
		// report-editing method below repeats this step before handing the typed object to a new
		// ExcelOpenReportHelper.
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().excelFirstRefreshData(excelOpenReportParams);
	}

	public LinkedHashMap<String, Object> excelVirtualModelCallBack(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().excelVirtualModelCallBack(excelOpenReportParams);
	}

	//刷新数据(刷新或者重新加载)
	public LinkedHashMap<String, Object> excelRefresh(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().excelRefresh(excelOpenReportParams);
	}

	//获取单元格信息
	public LinkedHashMap<String, Object> getCellDimInfo(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().getCellDimInfo(excelOpenReportParams);
	}

	//获取单元维度F7界面参数(如果单元格是浮动单元且是F7)
	public LinkedHashMap<String, Object> getFloadCellF7Filter(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().getFloadCellF7Filter(excelOpenReportParams);
	}

	//插入浮动行
	public LinkedHashMap<String, Object> insertFloatRows(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().insertFloatRows(excelOpenReportParams);
	}

	//客户端F7页面选择完成后，返回数据
	public LinkedHashMap<String, Object> setF7Value(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().setF7Value(excelOpenReportParams);
	}

	//粘贴F7值
	public LinkedHashMap<String, Object> pasteF7Value(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().pasteF7Value(excelOpenReportParams);
	}

	//快速新增F7值
	public LinkedHashMap<String, Object> quickAddF7Value(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().quickAddF7Value(excelOpenReportParams);
	}

	//粘贴清空框选位置，填写粘贴的内容
	public LinkedHashMap<String, Object> pasteF7ValueUpdate(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().pasteF7ValueUpdate(excelOpenReportParams);
	}

	/**
	 * 更新单元数据
	 */
	public LinkedHashMap<String, Object> cellValueUpdate(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().cellValueUpdate(excelOpenReportParams);
	}
	/**
	 * Follows the same parse-then-delegate pattern as the other report-editing calls, so the
	 * client must send the same ExcelOpenReportParams JSON shape.
	 */
	public LinkedHashMap<String, Object> itemClick(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().itemClick(excelOpenReportParams);
	}

	/**
	 * 检查数据是否被修改
	 */
	public boolean isModified(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().isModified(excelOpenReportParams);
	}

	/**
	 * 确认框回调
	 */
	public LinkedHashMap<String, Object> confirmCallBack(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().confirmCallBack(excelOpenReportParams);
	}

	/**
	 * 查看计算过程
	 */
	public LinkedHashMap<String, Object> viewComputeProcess(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		// The helper's plugin-prefixed method does the work; this method only gives it a shorter
		// public name.
		return new ExcelOpenReportHelper().pluginViewComputeProcess(excelOpenReportParams);
	}

	/**
	 * 穿透查询
	 */
	public LinkedHashMap<String, Object> drillThrough(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		// Also routed to a plugin-prefixed helper method, like viewComputeProcess above.
		return new ExcelOpenReportHelper().pluginDrillThrough(excelOpenReportParams);
	}

	public LinkedHashMap<String, Object> getPageRelation(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().getPageRelation(excelOpenReportParams);
	}

	/**
	 * 根据维度成员获取业务规则
	 *
	 * @param param allDimNum维度编码集合;modelId;dataSetId;templateId;dataunit;metricCellStyleInfo
	 */
	public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, Object> param) {
		// The cast is unchecked: a value that is not a Map fails here with ClassCastException,
		// while wrong key or value types inside the map fail only later, where the entries are
		// read.
		Map<String, String> allDimNums = (Map<String, String>) param.get("allDimNum");
		long modelId = IDUtils.toLong(param.get("modelId"));
		long dataSetId = IDUtils.toLong(param.get("dataSetId"));
		long templateId = IDUtils.toLong(param.get("templateId"));
		String dataUnit = String.valueOf(param.get("dataunit"));
		String metricCellStyleInfo = String.valueOf(param.get("metricCellStyleInfo"));

		List<MetricCellStyleInfo> metricCellStyleInfoList;
		if(metricCellStyleInfo != null){
			// Jackson's TypeReference keeps the generic element type, so the JSON array is read as
			// a list of MetricCellStyleInfo objects rather than a list of plain maps.
			metricCellStyleInfoList = JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>(){});
		}else{
			metricCellStyleInfoList = new ArrayList<MetricCellStyleInfo>(1);
		}

		// The argument order differs from the order the keys are read in: the dimension map and
		// style list come first, then the three ids, then the data unit.
		return new ExcelReportHelper().getBizRuleObjByDimMembs(allDimNums, metricCellStyleInfoList, modelId, dataSetId, templateId, dataUnit);
	}

	/**
	 * 加载当前可见的模板和对应的报表目录结构
	 */
	public List<TemplateCatalog> getExcelReportList(
			Map<String, Object> param) {
		return new ExcelReportHelper().getExcelReportList(param);
	}

	/**
	 * 查询方案分配表中所有未开始状态的提交任务
	 */
	public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {
		return new ExcelReportHelper().getRptScheme(param);
	}

	/**
	 * 根据报表方案查询组织id
	 */
	public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {
		return new ExcelReportHelper().getEntityIdsByRptScheme(param);
	}

	/**
	 * 查询方案分配表中校验起始时间与当前时间的记录是否存在
	 */
	public Map<String, Object> getSchemeAssignRecord(
			Map<String, Object> param) {
		return new ExcelReportHelper().getSchemeAssignRecord(param);
	}

	public List<ExcelViewSolution> getSolutionList(Map<String, Object> param) {
		return new ExcelReportQueryHelper().getSolutionList(param);
	}

	/**
	 * 锁定的方案左侧维度值回显
	 */
	public List<AdHocSolutionDimMember> getAttentionSolutionList(Map<String, Object> param) {
		// Uses the static schema helper directly instead of creating a helper instance.
		List<AdHocSolution> adHocSolutions = ExcelReportQuerySchema.getSolutionList(param);

		// Only the first solution returned is used; an empty result gives null rather than an
		// empty list, so callers must check for null.
		if (adHocSolutions.size() == 0) {
			return null;
		}
		return adHocSolutions.get(0).getDimMembers();
	}

	/**
	 * 获取方案的维度成员
	 */
	public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
		return ExcelReportQuerySchema.getSolutionDimMembers(param);
	}


	/**
	 * 保存查询方案
	 */
	public ExcelApiOutput saveSolution(Map<String, Object> param) {
		// Save and delete both report through ExcelApiOutput, so the client reads success or
		// failure from that object rather than from an exception.
		return ExcelReportQuerySchema.saveSolution(param);
	}


	/**
	 * 删除查询方案
	 */
	public ExcelApiOutput deleteSolution(Map<String, Object> param) {
		return ExcelReportQuerySchema.deleteSolution(param);
	}

	public List<String> getReportQueryF7Scope(Map<String, Object> param) {
		return new ExcelReportQuery().getReportQueryF7Scope(param);
	}

	public List<Long> getDimenstionsByDataSet(Map<String, Object> param) {
		return new ExcelReportQuery().getDimenstionsByDataSet(param);
	}

	public Map<String, Object> queryOlapValue(Map<String, Object> param) {
		return new ExcelQueryOlap().queryOlapValue(param);
	}


	public List<String> getDimSeq(Map<String, Object> param) {
		return new ExcelQueryOlap().getDimSeq(param);
	}

	/**
	 * F7弹出并选中值
	 */
	public LinkedHashMap<String, Object> spreadF7LookUpData(String param) {
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(param, ExcelOpenReportParams.class);
		return new ExcelOpenReportHelper().spreadF7LookUpData(excelOpenReportParams);
	}

	/**
	 * 查询报表任务
	 */
	public List<ExcelRptSchemeEntity> getRptTask(Map<String, Object> param) {
		// Task queries go to ExcelBgTaskExecuteHelper, which is separate from the report helpers
		// used by getRptScheme above.
		return new ExcelBgTaskExecuteHelper().getRptTask(param);
	}

	/**
	 * 模糊搜索可执行的任务名称
	 */
	public List<String> getReportTaskF7Scope(Map<String, Object> param) {
		return new ExcelBgTaskExecuteHelper().getReportTaskF7Scope(param);
	}

	/**
	 * 查询年度
	 */
	public Map<String, Object> queryYear(Map<String, Object> param) {
		return new ExcelBgTaskExecuteHelper().queryYear(param);
	}

	/**
	 * 获取可执行任务的目录
	 */
    public List<TemplateCatalog> getExcelExecuteTaskList(Map<String, Object> param ) {
		return new ExcelBgTaskExecuteHelper().getExcelExecuteTaskList(param);
	}

	public LinkedHashMap<String, Object> doOperate(Map<String, String> param) {
		// The map must carry two separate JSON strings: one under paramSubMit for the submit
		// options and one under paramOpenReport for the open report state; both are parsed before
		// the helper runs.
		String paramSubMit = param.get("paramSubMit");
		ExcelReportSubMitParams reportSubmitParams = JSONObject.parseObject(paramSubMit, ExcelReportSubMitParams.class);
		String paramOpenReport = param.get("paramOpenReport");
		ExcelOpenReportParams excelOpenReportParams = JSONObject.parseObject(paramOpenReport, ExcelOpenReportParams.class);

		return new ExcelReportSubMitHelper().doOperate(reportSubmitParams, excelOpenReportParams);
	}

	/**
	 * 提交
	 */
	public LinkedHashMap<String, Object> doSubMit(String param) {
		// The whole request is a single ApproveBillSubMitInfo JSON document.
		ApproveBillSubMitInfo reportSubMitInfos = JSONObject.parseObject(param, ApproveBillSubMitInfo.class);
		return new ExcelReportSubMitHelper().doSubMit(reportSubMitInfos);
	}

	public ExcelDimRangeUserInfo getSubmitUserInfo() {
		// A fresh container is built on each call, so no form view or spread state is shared with
		// earlier requests.
		ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
		//初始化formView
		IFormView view = ExcelReportSubMitCommon.iniFormView("exceluserinfos", "", spreadContainer);
		// The view must be initialised first, because getSubmitUserInfo reads user information
		// through that view.
		return new ExcelReportSubMitHelper().getSubmitUserInfo(view, true);
	}

    public Map<String, Long> getViewByDataSet(long dataSetId) {
        return new ExcelDimension().getViewByDataSet(dataSetId);
    }

    public List<ExcelRptSchemeAssignEntity> getSchemeAssigns(Map<String,Object> param) {
        return new ExcelDimension().getSchemeAssigns(param);
    }

	public Object getParamSetting(Map<String, Object> params){
    	// Logs the whole incoming map before any validation, so even rejected requests appear in
    	// the log.
    	log.info("getParamSetting  params:{}", params);
		Object enumName = params.get("enumName");
		Object modelId = params.get("modelId");
		ParamEnum[] values = ParamEnum.values();
		ParamEnum paramEnum = null;
		// Matches the exact, case-sensitive constant name by a linear scan. A null enumName never
		// matches and leads to a null return. A non-String value fails at the cast with
		// ClassCastException.
		for (ParamEnum value: values){
			if(value.name().equals((String) enumName)){
				paramEnum = value;
				break;
			}
		}
		// An unknown name returns null instead of throwing, so the client cannot tell an unknown
		// enum from a setting whose value is null.
		if(paramEnum == null){
			log.info("getParamSetting cannot find enum");
			return null;
		}
		try {
			// Loads the helper class by name at run time, so the method to call can come from the
			// enum rather than being fixed in code.
			Class<?> paramQueryServiceHelper = Class.forName("kd.epm.eb.common.params.ParamQueryServiceHelper");
			// getMethod finds only public methods, and the target must have exactly the parameters
			// (long, ParamEnum). For example, a constant whose getMethod() names a method taking
			// (Long, ParamEnum) would not be found.
			Method method = paramQueryServiceHelper.getMethod(paramEnum.getMethod(), long.class, ParamEnum.class);
			// Passing null as the receiver requires the target method to be static; the model id
			// is converted to a long to fit the first parameter.
			Object invoke = method.invoke(null, IDUtils.toLong(modelId), paramEnum);
			if(invoke == null){
				return null;
			}
			return invoke;
		} catch (Exception e){
			String msg = ResManager.loadKDString("未找到对应的枚举。", "ExcelApiService_1", "epm-eb-formplugin");
			throw new KDBizException(msg);
		}
	}
    /**
     * Uses the same name lookup as getParamSetting but calls getChildValue directly, so exceptions
     * from that call reach the caller unwrapped.
     */
    public Object getParamSettingChildValue(Map<String, Object> params){
    	log.info("getParamSettingChildValue params :{}",params);
    	ParamEnum[] values = ParamEnum.values();
    	ParamEnum paramEnum = null;
		Object enumName = params.get("enumName");
		Object modelId = params.get("modelId");
    	// Must be a String or absent, because it is cast before being passed on.
    	Object childChildKey = params.get("childChildKey");

		for (ParamEnum value: values){
    		if(value.name().equals((String) enumName)){
    			paramEnum = value;
    			break;
			}
    	}
		if(paramEnum == null){
			log.info("getParemSetting cannot find enum");
			return null;
		}
    	return ParamQueryServiceHelper.getChildValue(IDUtils.toLong(modelId),paramEnum, (String) childChildKey);
    }

    /*==============================================报表定时任务===========================================================*/
	/**
	 * 添加执行日志
	 */
    public static void addTaskLog(long taskId) {
        ReportingTaskServiceHelper.addTaskLog(taskId);
    }

	/**
	 * 获取登录用户
	 */
    public JqUserInfo getUser() {
        return ReportingTaskServiceHelper.getUser();
    }

	/**
	 * 获取可用模型
	 */
    public List<Model> getModels(Map<String, Object> param) {
        // Always asks for models of the BGMD application type, whatever the map holds.
        return ReportingTaskServiceHelper.getModels(ApplicationTypeEnum.BGMD);
    }

	/**
	 * 获取可用任务
	 */
    public List<ReportingTask> getReportingTasks(Map<String, Object> param) {
        // The reporting-task methods read capitalised keys such as ModelId and TaskId, unlike the
        // lower-case modelId used by the methods above.
        long modelId = IDUtils.toLong(param.get("ModelId"));
        String number = StringUtils.toNoEmptyString(param.get("Number"));
        String name = StringUtils.toNoEmptyString(param.get("Name"));
        return ReportingTaskServiceHelper.getReportingTasks(modelId, number, name);
    }

	public List<JqMember> getJqMembers(Map<String, Object> param) {
		long modelId = IDUtils.toLong(param.get("ModelId"));
		long taskId = IDUtils.toLong(param.get("TaskId"));
		String dimNumber = StringUtils.toNoEmptyString(param.get("DimNumber"));

		// Chooses the member source from DimNumber. Only the Period check ignores case, so
		// "period" and "PERIOD" both return period members, while the Entity and CslScheme checks
		// need an exact match.
		if ("Period".equalsIgnoreCase(dimNumber)) {
			return ReportingTaskServiceHelper.getPeriodMembers(modelId);
		}

		// Organisation members come from the view named by SchemeId; TaskId is not used in this
		// branch.
		if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
			long viewId = IDUtils.toLong(param.get("SchemeId"));
			return ReportingTaskServiceHelper.getOrgMembers(modelId, viewId);
		}

		if ("CslScheme".equals(dimNumber)) {
			// Returns the task's views of the Entity dimension as members, so the client can
			// choose a scheme before asking for organisations.
			return ReportingTaskServiceHelper.getViews(modelId, taskId, SysDimensionEnum.Entity.getNumber());
		}

		// Any other dimension number gives an empty list, not null.
		return new ArrayList<>(0);
	}

	public ExcelApiOutput getDownloadParams(Map<String, Object> param) {
		// Only KDBizException is turned into a failure output; any other exception, including
		// those from the map conversion below, reaches the caller.
		try {
			long modelId = IDUtils.toLong(param.get("ModelId"));
			long taskId = IDUtils.toLong(param.get("TaskId"));
			long yearId = IDUtils.toLong(param.get("YearId"));
			long periodId = IDUtils.toLong(param.get("PeriodId"));

			// The map comes from client JSON, so its keys may not really be Long values; each key
			// is converted through IDUtils.toLong below, whatever its declared type.
			Map<Long, Integer> orgIds = (Map<Long, Integer>) param.get("OrgIds");

			// A missing OrgIds entry gives an empty map. Each integer value is turned into a
			// RangeEnum. If two keys convert to the same long, Collectors.toMap throws
			// IllegalStateException, which the catch below does not handle.
			Map<Long, RangeEnum> orgIdRanges = (orgIds == null ? new HashMap<>(0) : orgIds.entrySet().stream().collect(Collectors.toMap(
				entry -> IDUtils.toLong(entry.getKey()),
				entry -> RangeEnum.getRangeByVal(entry.getValue())
			)));
			String formulaSchemeName = StringUtils.toNoEmptyString(param.get("FormulaSchemeName"));
			// Each of the three download flags uses true as its fallback, so a request that leaves
			// them out downloads report data, check results and report documents.
			boolean isDownloadReportData = Convert.toBool(param.get("IsDownloadReportData"), true);
			boolean isDownloadCheckResult = Convert.toBool(param.get("IsDownloadCheckResult"), true);
			boolean isDownloadReportDoc = Convert.toBool(param.get("IsDownloadReportDoc"), true);

			List<JqDownloadParam> downloadParams = ReportingTaskServiceHelper.getDownloadParams(
				modelId, taskId, yearId, periodId, orgIdRanges,
				isDownloadReportData, isDownloadCheckResult, isDownloadReportDoc, formulaSchemeName);

			// On success the list of download parameters is wrapped in an ExcelApiOutput, which is
			// the same wrapper used for failures.
			return new ExcelApiOutput(downloadParams);
		} catch (KDBizException e) {
			// A business error becomes a failed output that carries only the exception message, so
			// the client gets a result instead of an error.
			return new ExcelApiOutput(false, e.getMessage());
		}
	}
}
