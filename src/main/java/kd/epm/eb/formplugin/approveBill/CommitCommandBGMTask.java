/*
 * Gathers the reports a budget-task button acts on, fills in their status and approve-bill IDs,
 * and packs them with the task list's year, version, data type and org view into an
 * ApproveBillSubMitInfo. A cancel-commit key hands the bill to CommitCancel. Other keys first
 * check that the sub-tasks are enabled, then run ReportCommitTask with the bill serialized into
 * its parameters. It runs directly for Excel views and as a real-time job form otherwise.
 * beforeExecute sets an "isOnlyExamineCheck" page-cache flag for the batch examine-check key,
 * getTaskCustomParam reads it and afterExecute removes it. Most steps read the task list ID from
 * the "current_taskp" page-cache entry.
 */
package kd.epm.eb.formplugin.approveBill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillFilterInfo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.asynctask.report.ReportCommitTask;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.MapUtils;

/**
 * 数据录入，报表操作，提交报表等按钮
 */
public class CommitCommandBGMTask extends BgTaskExecuteCommand {
	/**
	 * Shared logger; doExecute logs the serialized submit bill before dispatching and logs any
	 * unexpected failure before wrapping it.
	 */
	protected final static Log log = LogFactory.getLog(CommitCommandBGMTask.class);

	/**
	 * Defaults to false and changes only through setNotCheckExamine; its value is copied into the
	 * task parameters as "isNotCheckExamine".
	 */
	private boolean notCheckExamine = false;

	/**
	 * Filled lazily by getApproveBillInfo; once it is non-null, every later call in this command
	 * reuses it instead of asking the plugin again.
	 */
	private ApproveBillInfo refApproveInfo;


	/**
	 * Button key that picks the path: "examinecheck_inlist" for batch examine check, the
	 * getCommitBTNName value for batch commit, "cancelcommit" for cancel, and anything else for
	 * the single open report.
	 */
	private String key;

	/**
	 * afterExecute forwards this result to an approve-bill edit plugin only when it is non-null.
	 */
	private RptSubmitResult submitResult;

	public CommitCommandBGMTask(String key) {
		this.key = key;
	}

	// 处理类型
	protected int getProcessType() {
		// Subclasses override this to change the process type that getApproveBillParams writes
		// into the bill.
		return ProcessTypeEnum.TASK.getIndex();
	}

	// 提交按钮 key
	protected String getCommitBTNName() {
		// getRptTemps compares this with the key case-insensitively; a match reads the selected
		// grid rows.
		return "batch_commit";
	}


	// 表格
	protected String getFormEntity() {
		// Entry grid key used both to read the selected rows and to load each row's entity in
		// batchGetTempInfo.
		return "entryentity";
	}

	protected ITemplateModel getTemplateModel() {
		// Requires formPlugin to be a BgTaskExecutePlugin; the cast throws ClassCastException for
		// any other plugin type.
		return ((BgTaskExecutePlugin) this.formPlugin).getReportProcessPlugin().getTemplateModel();
	}

	/**
	 * Returns true and shows an error when the helper reports a non-empty message for the distinct
	 * sub-task IDs of the rows; the message is inserted as %1. Collecting into a set sends each
	 * sub-task shared by several rows only once.
	 */
	protected boolean isClosed(Collection<ApproveBillRptTemp> rptTemps){
		// 任务未开启时，阻止操作
		Set<Long> subTaskIds = rptTemps.stream().map(ApproveBillRptTemp::getSubTaskId).collect(Collectors.toSet());
		String info = BgTaskExecuteHelper.isTaskNotEnable(subTaskIds);
		if (StringUtils.isNotEmpty(info)) {
			formView.showErrorNotification(ResManager.loadResFormat("任务“%1”未启用，无法进行此操作。",
					"CommitCommandBGMTask_3", "epm-eb-formplugin", info));
			return true;
		}
		return false;
	}


	/**
	 * Runs in this order: collect rows, build the bill, handle cancel, check the task is enabled,
	 * load the central-bill filter, then commit. Any step that returns early leaves the
	 * "commitType" cache entry unchanged.
	 */
	@Override
	public void doExecute(IBgTaskExecutePlugin formPlugin) {
		try {
			Collection<ApproveBillRptTemp> rptTemps = getRptTemps(key, formView, formPlugin, pageCache);
			// A null result means a notification was already shown (no selection or more than 1000
			// rows), so the method only returns.
			if (rptTemps == null || rptTemps.size() == 0) {
				return;
			}

			ApproveBillSubMitInfo bgmBill = getApproveBillParams(key, rptTemps);
			// Marks whether the form was opened as an approve bill, which is the case when the
			// "approveBill" custom parameter is "1" or "2".
			bgmBill.setSubmitInApproveBill(isApproveBill());
			log.info("submitReport_doExecute:"+JSON.toJSONString(bgmBill));
			// 取消提交不校验任务状态
			if (key.equalsIgnoreCase("cancelcommit")) {
				// Returns before the "commitType" cache write and before any ReportCommitTask is
				// built.
				getCommitCancelPlugin(formPlugin).cancelCommit(bgmBill);
				return;
			}
			// 任务未启用时阻止操作（批量勾稽检查除外）
			if(!"examinecheck_inlist".equals(key) && isClosed(rptTemps)){
				return;
			}


			CentralBillFilterInfo centralBillFilterInfo = null;
			// Null when the plugin is not an ApproveBillEditSupport. centralBillFilterInfo then
			// stays null and is serialized as null into the task parameters.
			ApproveBillInfo approveBillInfo= getApproveBillInfo();
			if(approveBillInfo != null){
				List<Map<String, List<MemberCondition>>> centralDimRange = ApproveUtils.getInstance().getCentralDimRange(approveBillInfo.getBillId());
				centralBillFilterInfo = new CentralBillFilterInfo(approveBillInfo, centralDimRange);
			}

			// Written before the sync/async branch so the value is in place on both paths.
			formView.getPageCache().put("commitType", key);

			// Excel 视图同步执行，其他视图异步执行
			if(formView instanceof ExcelFormView){
				syncDoCommit(formPlugin, bgmBill, centralBillFilterInfo, approveBillInfo);
				return;
			}

			asyncDoCommit(formPlugin, bgmBill, centralBillFilterInfo,  approveBillInfo);
		} catch (KDBizException ex) {
			// Business exceptions pass through with their own message. Any other exception is
			// logged and replaced by a generic message carrying the current trace ID.
			throw ex;
		} catch (Exception ex) {
			log.error("submitReport_doExecute_fail!", ex);
			throw new KDBizException(String.format(ResManager.loadKDString("操作失败，请联系管理员查看日志:traceId【%1$s】。",
							"CommitCommandBGMTask_1", "epm-eb-formplugin"),
					RequestContext.get().getTraceId()));
		}
	}

	private void syncDoCommit(IBgTaskExecutePlugin formPlugin, ApproveBillSubMitInfo bgmBill,CentralBillFilterInfo centralBillFilterInfo, ApproveBillInfo approveBillInfo){
		// Uses the same parameter map as the asynchronous job, but executes ReportCommitTask
		// inline with the current RequestContext, bound to this view and plugin instead of a job
		// form.
		ReportCommitTask reportCommitTask = new ReportCommitTask();
		Map<String, Object> map = getTaskCustomParam(formPlugin, bgmBill, centralBillFilterInfo, approveBillInfo);
		reportCommitTask.setView(formView);
		reportCommitTask.setPlugin(formPlugin);
		reportCommitTask.doExecute(RequestContext.get(), map);

	}

	private Map<String, Object> getTaskCustomParam(IBgTaskExecutePlugin formPlugin, ApproveBillSubMitInfo bgmBill, CentralBillFilterInfo centralBillFilterInfo, ApproveBillInfo approveBillInfo) {
		// 后台任务参数
		ViewPluginTaskParam param = new ViewPluginTaskParam(this.formView.getPageId(), formPlugin.getPluginName(), true);
		Map<String, Object> map = new HashMap<>(16);
		map.put("viewPluginTaskParam", SerializationUtils.serializeToBase64(param));
		// True only while the flag set in beforeExecute for the batch examine-check key is in the
		// page cache.
		map.put("isOnlyExamineCheck", isOnlyExamineCheck());
		map.put("isNotCheckExamine", isNotCheckExamine());
		map.put("reportId",  getCurrentRptProcessId());
		map.put("bgmBill", SerializationUtils.serializeToBase64(bgmBill));
		map.put("centralBillFilterInfo", SerializationUtils.serializeToBase64(centralBillFilterInfo));
		map.put("approveBillInfo", SerializationUtils.serializeToBase64(approveBillInfo));
		return map;
	}

	private void asyncDoCommit(IBgTaskExecutePlugin formPlugin, ApproveBillSubMitInfo bgmBill,CentralBillFilterInfo centralBillFilterInfo, ApproveBillInfo approveBillInfo) {
		Map<String, Object> map = getTaskCustomParam(formPlugin, bgmBill, centralBillFilterInfo, approveBillInfo);

		// The job form cannot be stopped or sent to the background but shows a close button; it
		// names ReportCommitTask by class name. The close callback comes back to the plugin under
		// the action ID "ReportCommitTaskCallBack".
		RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder().setCanStop(false).setCanBackground(false).setShowClose(true)
				.setJobTitle("")
				.setTaskClassName("kd.epm.eb.formplugin.asynctask.report.ReportCommitTask");
		if(MapUtils.isNotEmpty(map)){
			// Copies each prepared parameter into the job builder under the same key.
			map.forEach(realTimeJobBuilder::addCustomParams);
		}
		realTimeJobBuilder.showForm(formView, new CloseCallBack(formPlugin.getPluginName(), "ReportCommitTaskCallBack"));

	}


	/**
	 * Returns 0L instead of null when there is no plugin, no report plugin or no process ID, so
	 * the "reportId" parameter is always a number.
	 */
	private Long getCurrentRptProcessId(){
		Long processId = null;
		if(formPlugin != null) {
			AbstractReportPlugin reportProcessPlugin = formPlugin.getReportProcessPlugin();
			if(reportProcessPlugin != null) {
				processId = reportProcessPlugin.getProcessId();
			}
		}
		if(processId == null){
			return 0L;
		}
		return processId;
	}

	/**
	 * The cached value is kept only if it is non-null; a plugin without approve-bill support
	 * leaves it null and every call repeats the check.
	 */
	private ApproveBillInfo getApproveBillInfo(){
		if (refApproveInfo == null) {
			if(formPlugin != null && formPlugin instanceof ApproveBillEditSupport){
				refApproveInfo = ((ApproveBillEditSupport)formPlugin).getApproveBillInfo();
			}
		}
		return refApproveInfo;
	}

	/**
	 * Overridable factory so subclasses can supply their own cancel handler.
	 */
	protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
		return new CommitCancel(formPlugin);
	}

	// 初始化 ApproveBillSubMitInfo 对象
	protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
		// Builds the submit bill from the key, process type and rows, with a fresh dimension
		// object holding the template IDs, model, org and task-list dimensions. The commit type is
		// fixed at "1".
		ApproveBillSubMitInfo bgmBill = new ApproveBillSubMitInfo();

		bgmBill.setBtnKey(key);
		bgmBill.setRptProcessType(getProcessType());
		bgmBill.setRptTemps(rptTemps);
		ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
		bgmBill.setSubmitDims(submitDims);

		submitDims.setTempIds(ApproveBillCommon.getTempIds(rptTemps));
		submitDims.setModelId(formPlugin.getModelId());
		// The org comes from the "current_org" page-cache entry, not from the rows.
		submitDims.setOrgId(IDUtils.toLong(pageCache.get("current_org")));

		// 年份版本等信息
		getPeiodVersionDataTypeInfo(bgmBill);
		// Added after the task-list dimensions, from the same task list's org view.
		submitDims.setViewId(getOrgViewId());
		//提交类型
		submitDims.setCommitType("1");

		return bgmBill;
	}

	/**
	 * Reads the "orgview" field of the task list in "current_taskp". Returns 0L when that cache
	 * entry is empty or no task list row matches.
	 */
	private Long getOrgViewId() {
		String tasklist = pageCache.get("current_taskp");
		if (StringUtils.isNotEmpty(tasklist)) {
			QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(tasklist));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist",
					"orgview", qFilter.toArray());
			if (dynamicObject != null)
				return dynamicObject.getLong("orgview");
		} else  {
			return 0L;
		}
		return 0L;
	}

	/**
	 * 查询 year datatype version bizmodel 等信息
	 */
	protected void getPeiodVersionDataTypeInfo(ApproveBillSubMitInfo bgmBill) {
		// Looks first in the page cache, then in the form's show parameters, so forms opened
		// without the cache entry still resolve a task list.
		Long taskListId = IDUtils.toLong(pageCache.get("current_taskp"));
		// 页面缓存中没有任务列表ID时使用显示参数
		if (IDUtils.isNull(taskListId)) {
			taskListId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("current_taskp"));
		}
		// Single query that returns the IDs and numbers of the year, data type and version, plus
		// the business model ID, under the aliases read below.
		DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", "year.id yearid,datatype.id datatypeid,version.id versionid , year.number yearnumber, datatype.number datatypenumber, version.number versionnumber,bizmodel.id bizmodelid ", new QFilter[] { new QFilter("id", "=", taskListId) });

		bgmBill.getSubmitDims().setDataTypeId(taskList.getLong("datatypeid"));
		bgmBill.getSubmitDims().setVersionId(taskList.getLong("versionid"));
		bgmBill.getSubmitDims().setYearPeriodId(taskList.getLong("yearid"));
		bgmBill.getSubmitDims().setBizModelId(taskList.getLong("bizmodelid"));
		bgmBill.getSubmitDims().setDataTypeNumber(taskList.getString("datatypenumber"));
		bgmBill.getSubmitDims().setVersionNumber(taskList.getString("versionnumber"));
		bgmBill.getSubmitDims().setYearPeriodNumber(taskList.getString("yearnumber"));
	}

	/**
	 * Returns null after a notification when nothing usable is selected. Otherwise it returns rows
	 * whose status and approve-bill ID have been refreshed by updateRptInfos.
	 */
	public Collection<ApproveBillRptTemp> getRptTemps(String key, IFormView formView, IFormPlugin formPlugin, IPageCache pageCache) {
		Collection<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
		if ("examinecheck_inlist".equals(key)) {

			// 批量勾稽检查的场景
			rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);

			// 超过上限时提示并终止
			if (rptTemps != null && rptTemps.size() > 1000) {
				// Returns null rather than an empty list so doExecute stops. For example,
				// selecting 1001 rows shows this tip with the count 1001.
				formView.showTipNotification(ResManager.loadResFormat("批量勾稽检查每批次不允许超过1000条记录，当前已选择%1条，请缩小范围。",
                        "CommitCommand_13", "epm-eb-formplugin", rptTemps.size()));
				return null;
			}

		} else if (getCommitBTNName().equalsIgnoreCase(key)) {
			// Batch commit reads the selected rows with no size limit.
			rptTemps = getBGMSelectedTempRPTFromViewBatch(formView);
		} else {
			// The key is passed on so the single-report path can choose the approve-bill branch.
			rptTemps = getBGMSelectedTempRPTFromViewSingle(pageCache, key);
		}

		// Runs after every branch, so values read from grid cells may be overwritten here by
		// stored process info.
		updateRptInfos(rptTemps);
		return rptTemps;
	}

	/**
	 * @description  填充报表的附加信息
	 *
	 * @param rptTemps
	 */
	private void updateRptInfos(Collection<ApproveBillRptTemp> rptTemps){
		// 未取到数据
		if(rptTemps == null || rptTemps.size() == 0){
			return;
		}
		Set<Long> rptIds = new HashSet<>(rptTemps.size());
		rptTemps.forEach(e->rptIds.add(e.getRptId()));
		// Maps each report ID to a text of the form "status!billId".
		Map<Long, String> processOtherInfos = ApproveBillQuery.getInstance().getProcessOtherInfos(rptIds);
		// When no process info is found, the rows keep the status and bill ID they were built
		// with.
		if(processOtherInfos == null || processOtherInfos.size() == 0){
			return;
		}

		ApproveBillInfo approveBillInfo = getApproveBillInfo();

		for(ApproveBillRptTemp rptTemp : rptTemps){
			// A central approve bill gives every row the bill's report status and ID, whatever
			// each report's own stored info says.
			if(approveBillInfo != null && approveBillInfo.isCentralBill()){
				rptTemp.setStatus(approveBillInfo.getStatus4Rpt());
				rptTemp.setApproveBillId(approveBillInfo.getBillId());
				continue;
			}
			String processOtherInfo = processOtherInfos.get(rptTemp.getRptId());
			String bill = "0";
			String status =  BgTaskStateEnum.UNSTARTED.getNumber();
			if(StringUtils.isNotEmpty(processOtherInfo)){
				// Example: "A!123" gives status "A" and bill 123, while "A" or "A!" gives status
				// "A" and bill "0". A report with no info gets UNSTARTED and 0.
				String[] split = processOtherInfo.split("!");
				status = split[0];
				if(split.length >1 && StringUtils.isNotEmpty(split[1])){
					bill = split[1];
				}
			}
			rptTemp.setStatus(status);
			rptTemp.setApproveBillId(IDUtils.toLong(bill));
		}

	}

	protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
		// Row indexes come from the grid control, and each index is then read through the form
		// model.
		EntryGrid reportLs = formView.getControl(getFormEntity());
		int[] selectRows = reportLs.getSelectRows();
		// Shows the "select a report" tip and returns null, which doExecute treats as nothing to
		// do.
		if (selectRows == null || selectRows.length == 0) {
			formView.showTipNotification(
					ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin"));
			return null;
		}

		Collection<ApproveBillRptTemp> returns = new ArrayList<>(selectRows.length);
		for (int i = 0; i < selectRows.length; i++) {
			ApproveBillRptTemp rptTemp = batchGetTempInfo(selectRows[i], formView);
			returns.add(rptTemp);
		}
		return returns;
	}

	/**
	 * The single report's instance ID and org come from the "current_report_id" and "current_org"
	 * page-cache entries.
	 */
	protected void setOtherParamFromViewSingle(ApproveBillRptTemp rptTemp) {
		rptTemp.setRptId(IDUtils.toLong(formView.getPageCache().get("current_report_id")));
		rptTemp.setOrgId(IDUtils.toLong(formView.getPageCache().get("current_org")));
	}

	/**
	 * With a null key, the isNotEmpty check fails, so this overload always takes the
	 * single-template branch.
	 */
	protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache) {
		return getBGMSelectedTempRPTFromViewSingle(pageCache, null);
	}

	protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewSingle(IPageCache pageCache, String key) {
		Collection<ApproveBillRptTemp> returns = new ArrayList<>();
		ApproveBillInfo approveBillInfo = getApproveBillInfo();
		ITemplateModel templateModel = getTemplateModel();
		Long taskId = IDUtils.toLong(formView.getPageCache().get("current_taskp"));
		if (IDUtils.isNull(taskId)) {
			taskId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("current_taskp"));
		}
		// An approve-bill form with a non-empty key other than "cancelcommit" collects every
		// report instance linked to the bill, which can be several for a central budget. Other
		// cases build one row from the open template.
		if (isApproveBill() && approveBillInfo != null && StringUtils.isNotEmpty(key) && !"cancelcommit".equals(key)) {
			// 整单提交分，集中预算需要提交多笔
			// 报表实例ID对应的任务
			Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
			//关联组织、期间、版本、模板组合对应的报表实例信息
			Map<Long, ReportProcess> reportProcesses = ApproveUtils.getInstance().getApproveRefReportProcessInfo(Lists.newArrayList(approveBillInfo.getBillId()));
			// 按维度组合索引的报表实例
			Map<ReportProcess, ReportProcess> reportProcessMap = ReportProcessAggService.getInstance().convertReportProcessListToCombinationMap(new ArrayList<>(reportProcesses.values()));


			// Selects the task processes of the bill's org and templates that belong to the
			// current task list and match its year, version and data type.
			QFilter qFilter = new QFilter("org", QCP.equals, approveBillInfo.getBudgetOrgId());
			qFilter.and(new QFilter("template", QCP.in, approveBillInfo.getTemplates()));
			qFilter.and("task.tasklist.year", QCP.equals, approveBillInfo.getPeriodId());
			qFilter.and("task.tasklist.version", QCP.equals, approveBillInfo.getVersionId());
			qFilter.and("task.tasklist.datatype", QCP.equals, approveBillInfo.getDataTypeId());
			qFilter.and("task.tasklist", QCP.equals, taskId);
			// task模板该年度期间版本的任务
			DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess", "task, template", qFilter.toArray());

			StringBuilder stringBuilder = new StringBuilder(100);
			// The builder is cleared and reused on each pass. Each task process's template plus
			// the bill's model, org, period, data type and version form the lookup key;
			// combinations with no report instance are skipped.
			for(DynamicObject taskProcess : taskProcesses){
				Long task = taskProcess.getLong("task");
				Long templateId = taskProcess.getLong("template");
				stringBuilder.setLength(0);
				ReportProcess reportProcessKey = ReportProcess.buildReportProcessCombination(templateModel.getModelId(), templateId, approveBillInfo.getBudgetOrgId(), approveBillInfo.getPeriodId(), approveBillInfo.getDataTypeId(), approveBillInfo.getVersionId(), stringBuilder);
				ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
				if(reportProcess == null){
					continue;
				}
				// Maps report instance ID to task ID; a later task process for the same instance
				// overwrites an earlier one.
				taskProcessIdMap.put(reportProcess.getId(), task);
			}

			for(Map.Entry<Long, ReportProcess> entry : reportProcesses.entrySet()){
				// 非集中预算单只处理暂存、未编制、未完成状态的报表
				ReportProcess reportProcess = entry.getValue();
				if(!approveBillInfo.isCentralBill() && !BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcess.getStatus()) && !BgTaskStateEnum.UNPREPARED.getNumber().equals(reportProcess.getStatus()) && !BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcess.getStatus())){
					continue;
				}
				ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
				rptTemp.setTempId(reportProcess.getTemplateId());
				rptTemp.setTempName(reportProcess.getTemplateName());
				rptTemp.setTaskListId(taskId);
				rptTemp.setRptId(reportProcess.getId());
				rptTemp.setOrgId(reportProcess.getEntityId());
				// Report instances that no task process matched get sub-task 0.
				rptTemp.setSubTaskId(taskProcessIdMap.getOrDefault(reportProcess.getId(), 0L));

				// 页面缓存中有子单据ID时使用该ID
				String childBillIdStr = pageCache.get("childBillId");
				// Without a cached child bill ID, the approve-bill ID is set later by
				// updateRptInfos.
				if(!StringUtil.isEmptyString(childBillIdStr)){
					rptTemp.setApproveBillId(IDUtils.toLong(childBillIdStr));
				}

				returns.add(rptTemp);
			}

		} else {
			// Builds one row from the template open in the report. updateRptInfos later fills in
			// its status and approve-bill ID.
			ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
			rptTemp.setTempId(templateModel.getTemplateBaseInfo().getId());
			rptTemp.setTempNumber(templateModel.getTemplateBaseInfo().getNumber());
			rptTemp.setTempName(templateModel.getTemplateBaseInfo().getName());
			rptTemp.setRptType(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
			rptTemp.setTaskListId(taskId);

			// The sub-task ID is set only when the page cache holds a non-null value.
			Long subTaskId = IDUtils.toLong(formView.getPageCache().get("subtaskid"));
			if (IDUtils.isNotNull(subTaskId)) {
				rptTemp.setSubTaskId(subTaskId);
			}

			setOtherParamFromViewSingle(rptTemp);
			returns.add(rptTemp);
		}
		return returns;
	}

	/**
	 * Reads one grid row into a report row and throws a business exception when the row has no
	 * report instance. A blank task state becomes UNSTARTED, and a missing linked approve bill
	 * gives ID 0.
	 */
	protected ApproveBillRptTemp batchGetTempInfo(Integer row, IFormView formView) {
		ApproveBillRptTemp returns = new ApproveBillRptTemp();

		DynamicObject entryRowEntity = formView.getModel().getEntryRowEntity(getFormEntity(), row);
		returns.setTempId(IDUtils.toLong(formView.getModel().getValue("ls_reportid", row).toString()));
		returns.setTempName(formView.getModel().getValue("ls_reportname", row).toString());
		DynamicObject process = entryRowEntity.getDynamicObject("reportprocess");
		if (process == null) {
			throw new KDBizException(ResManager.loadKDString("报表实例不存在。", "ExportCommand_22", "epm-eb-formplugin"));
		}
		returns.setRptId(process.getLong("id"));
		returns.setRptType(formView.getModel().getValue("ls_reporttype", row).toString());
		returns.setTaskListId(IDUtils.toLong(formView.getPageCache().get("current_taskp")));
		returns.setOrgId(IDUtils.toLong(formView.getModel().getValue("ls_orgid", row).toString()));
		returns.setStatus(StringUtils.isEmpty( formView.getModel().getValue("ls_taskstate", row).toString()) ? BgTaskStateEnum.UNSTARTED.getNumber() : formView.getModel().getValue("ls_taskstate", row).toString());
		// The approve-bill ID comes from the report instance's linked bill, not from a grid cell.
		returns.setApproveBillId(process.getDynamicObject("approvebill") == null ? 0L : process.getDynamicObject("approvebill").getLong("id"));
		returns.setSubTaskId(IDUtils.toLong(formView.getModel().getValue("ls_taskid", row).toString()));
		returns.setApproveDesc(entryRowEntity.getString("approvedesc"));

		return returns;
	}

	/**
	 * Sets the flag before the base class runs execution, so getTaskCustomParam sees it for the
	 * batch examine-check key.
	 */
	@Override
	public void beforeExecute(IBgTaskExecutePlugin formPlugin) {
		super.beforeExecute(formPlugin);
		if ("examinecheck_inlist".equals(key)) {
			pageCache.put("isOnlyExamineCheck", "1");
		}
	}

	/**
	 * Removes the examine-check flag so later commands on the same page do not inherit it. A held
	 * submit result goes to the plugin as JSON only when the plugin supports approve-bill editing.
	 */
	@Override
	public void afterExecute(IBgTaskExecutePlugin formPlugin) {
		super.afterExecute(formPlugin);
		if ("examinecheck_inlist".equals(key)) {
			pageCache.remove("isOnlyExamineCheck");
		}
		if(submitResult != null && formPlugin instanceof ApproveBillEditSupport){
			((ApproveBillEditSupport)formPlugin).afterCommitRpt(SerializationUtils.toJsonString(submitResult));
		}
	}

	/**
	 * Reads the flag as the string "1"; a missing entry gives false.
	 */
	private boolean isOnlyExamineCheck() {
		return "1".equals(pageCache.get("isOnlyExamineCheck"));
	}

	/**
	 * Compares the custom parameter as a string; any value other than "1" or "2", including a
	 * missing one, gives false.
	 */
	private boolean isApproveBill() {
		Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
		if (customParams.get("approveBill") != null && ("1".equals(customParams.get("approveBill")) || "2".equals(customParams.get("approveBill")))) {
			return true;
		}
		return false;
	}

	/**
	 * Read by getTaskCustomParam when the task parameters are built.
	 */
	public boolean isNotCheckExamine() {
		return notCheckExamine;
	}

	/**
	 * Only takes effect when called before doExecute, which copies the value into the task
	 * parameters.
	 */
	public void setNotCheckExamine(boolean notCheckExamine) {
		this.notCheckExamine = notCheckExamine;
	}
}
