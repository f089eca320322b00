package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.ViewFlowChartHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.asynctask.helper.ReportJobHelper;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @程序功能:填报任务执行
 * @功能范围:填报任务执行
 */
public class BgTaskExecutePlugin extends AbstractListPlugin
    implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin,
    IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp,
    ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual
{
    /**
     * Used only to write the timing summary of "cancelcommit".
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();

        // Runs for every item key before the switch, including keys that only close or refresh.
        PeriodDisUtils.checkPeriodDistributionItemKey(this, itemKey);

        try {
            // Loaded once per click because both the currency conversion and the save branches
            // show it.
            String curPageProcessErrorMsg = ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25", "epm-eb-formplugin", new Object[0]);
            switch (itemKey) {
                // 提报数据明细
                case "submits":
                    // The task, report and organization ids come from the page cache and are
                    // passed as stored, without any check here.
                    openSubmitDetailPage(this.getPageCache().get("current_task"),
                            this.getPageCache().get("current_rpt"), this.getPageCache().get("current_org"));
                    break;
                // 勾稽检查
                case "examine_check":
                    // Old remark column cache is dropped before the filter cache is rebuilt and
                    // the check runs.
                    removeExamineRemarkColCache();
                    initFilterCache();
                    new BgExamineCheckCommand(itemKey).execute(this);
                    break;
                // 审阅校验
                case "examine_report":
                    initFilterCache();
                    new BgExamineReportCommand(itemKey).execute(this);
                    break;
                // 列表报表审阅校验	
                case "examinereport_inlist":
                    // The review panel of the list is shown before the review command runs.
                    showExamineReportListPanel(true);
                    initFilterCache();
                    new BgExamineReportCommand(itemKey).execute(this);
                    break;
                // 清除批注
                case "examine_remark":
                    removeExamineRemarkColCache();
                    ReportJobHelper.startExamineCheckJob(this.getView(), this.getPluginName(), itemKey);
                    break;
                // 本币转换
                case "currency_convert":
                    // Currency conversion needs both a report that has not been submitted and an
                    // enabled task. Either failure returns before the parameter page opens.
                    if(!checkReportProcessStatus()){
                        this.getView().showTipNotification(curPageProcessErrorMsg);
                        return;
                    }
                    if (BgTaskExecuteHelper
                        .isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("该任务未启用，无法进行操作。", "SaveCommand_0",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    RptPluginCommonLogic.getInstance(this).openCurrencyCounvertParamPage();
                    break;
                // 导入数据 单张
                case "btn_import":
                    // 导出数据 单张
                case "btn_export":
                    break;
                // 提报数据明细
                case "submits1":
                    submitsDetailClick();
                    break;
                case "btn_refresh":
                    this.refreshTaskTree();
                    break;
                case "btn_close":
                    removeExamineRemarkColCache();
                    // The confirm only queues a prompt whose callback is "btncloseCallback". The
                    // view is closed right after on both paths. The filter member cache, keyed by
                    // current report id plus "filterMemberCache", is removed only when no prompt
                    // is shown.
                    if (this.isModified() && this.canSaveReport()) {
                        this.showConfirmWithCancel(ResManager
                                .loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0",
                                        "epm-eb-formplugin", new Object[0]), "btncloseCallback");
                    }
                    else {
                        getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
                    }
                    this.getView().close();
                    break;
                // 批量提报
                case "examinecheck_inlist":
                // "examinecheck_inlist" falls through to here. The selection check and the
                // unprepared-report prompt apply only to "batch_commit" opened from outside the
                // excel source. Both keys then reach the commit plugin chosen by item key.
                case "batch_commit":
                	if ("batch_commit".equals(itemKey) && !"excel".equals(getPageCache().get("sourceFrom"))) {
                		EntryGrid entryGrid = this.getView().getControl("entryentity");
                    	int[] rows = entryGrid.getSelectRows();
                    	if (rows == null || rows.length == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                    	// True means the reject-on-report handling has already dealt with the
                    	// submit. The tree is refreshed and the batch commit stops. The single
                    	// "commit" key passes false instead of true.
                    	if (RejectOnReportService.getInstance().handleRejectOnReportForSubmit(this.getView(), this.getModelId(), "task", true)) {
                    		this.refreshTaskTree();
                    		return;
                    	}
                    	// 未勾选不再提示且开启“分配报表是否需要确认”参数时，检查未准备的报表
                    	boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(getModelId(), UserUtils.getUserId());
                    	boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(getModelId());
                    	// Checking for unprepared reports happens only when the user has not
                    	// ticked "do not prompt again" and the model enables confirmation of
                    	// assigned reports.
                    	boolean needCheckPrepared = !noAgainPrompt && isUnWeaveReportConfirm;

                    	// Stays empty when no check is needed, so hasUnPrepared is false and the
                    	// commit goes straight ahead.
                    	List<ApproveBillRptTemp> rptTemps = new ArrayList<>();
                    	if(needCheckPrepared) {
	                    	for (int i : rows) {
	                    		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
	                    		ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
	                    		approveBillRptTemp.setTempName(entryRowEntity.getString("ls_reportname"));
		                    	approveBillRptTemp.setStatus(entryRowEntity.getString("ls_taskstate"));
		                    	approveBillRptTemp.setRptId(entryRowEntity.getLong("reportprocess.id"));
		                    	approveBillRptTemp.setOrgId(entryRowEntity.getLong("ls_orgid"));
		                    	rptTemps.add(approveBillRptTemp);
							}
						}
	                    // 所选报表中有未准备的报表时，提示确认是否继续提交
	                    if(needCheckPrepared) {
	                    	// The unprepared test below reads each status after this call, not the
	                    	// value first copied from the grid row.
	                    	ApproveBillUtil.updateRptInfos(rptTemps);
	                    }
	                    boolean hasUnPrepared = rptTemps.stream()
	                    		.anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
	                    if (hasUnPrepared) {
	                    	List<ApproveBillRptTemp> unPreparedList = rptTemps.stream()
		                    		.filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()))
		                    		.collect(Collectors.toList());
	                    	// The commit is not run here. It is left to the close callback
	                    	// "batchcommit_notpromptconfirm", and this call returns at once.
	                    	CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(), "eb_notprompt_confirm", 
		                    		this, "", "batchcommit_notpromptconfirm", this.getModelId(), this.getCurrentOrgViewId());
	                    	return;
	                    }
					}
                	// These three steps set up the state the commit plugin reads. select_org is
                	// cleared, the submit type is marked as batch, and metric non-null checking is
                	// switched on.
                	this.getPageCache().remove("select_org");
                	this.getPageCache().put("submitType", "batchCommit");
                	this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                    getCommitPlugin(itemKey).execute(this);
                    break;
                // 从列表 点击 提交
                case "commit":
                    if (this.isApproveBill()) {
                        RptPluginCommonLogic.getInstance(this).checkPerm();
                    }

                    if (RejectOnReportService.getInstance().handleRejectOnReportForSubmit(this.getView(), this.getModelId(), "task", false)) {
                        this.doRefresh();
                        return;
                    }
                	
                    this.getPageCache().remove("select_org");
                    // 检测是否重排过序，重排过则先确认是否保存后再提交
                    String sortInfo = this.getView().getPageCache().get(getSortInfoKey());
                    // A non-empty sort record means rows were reordered. handleCommit is then left
                    // to the "sortInfoConfirm" callback instead of running now.
                    if (StringUtils.isNotEmpty(sortInfo)){
                        this.getView().showConfirm(ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                    }else{
                        handleCommit(itemKey);
                    }
                    break;
                case "cancelcommit":
                    // Step timings are gathered along the way and logged once at the end. If a
                    // step throws, nothing is logged.
                    LogStats stats = new LogStats("task-cancelcommit-log:");
                    stats.addInfo("task-cancelcommit-start.");
                    if(this.isApproveBill()){
                        RptPluginCommonLogic.getInstance(this).checkPerm();
                    }
                    // This permission check runs for every cancel, after the approval-bill check
                    // that applies only to approval-bill reports.
                    checkPermission("eb_approvebill", "btn_cancel");
                    stats.add("checkPermission end");
                    getCommitPlugin(itemKey).execute(this);
                    stats.add("execute end");
                    afterCancelCommit();
                    stats.add("afterCancelCommit end");
                    stats.addInfo("task-cancelcommit-end.");
                    log.info(stats.toString());
                    break;
                case "save":
                    // 报表已提交且不可保存时，刷新后提示并退出
                    if(!checkReportProcessStatus() && !canSaveReport()){
                        itemClick(new ItemClickEvent(this, "refresh", ""));
                        this.getView().showTipNotification(curPageProcessErrorMsg);
                        return;
                    }
                    // Set before updateReportStatus and SaveCommand, so both run with the flag
                    // already present.
                    getView().getPageCache().put("isFromItemClickSave", "true");
                    updateReportStatus();
                    new SaveCommand().execute(this);
                    break;
                // 穿透
                case "drillthrough":
                    new ShowInfoCommand(itemKey).execute(this);
                    break;
                // 规则执行
                case "ruleexecution":
                    // The flag goes into the report plugin's page cache, not this page's, and is
                    // read during the refresh that follows.
                    this.getReportProcessPlugin().getPageCache().put("isRuleExecution", "true");
                    doRefresh();
                    break;
                // 刷新
                case "refresh":
                case "refresh1":
                    doRefresh();
                    break;
                // 批量打开
                case "btn_batchopen":
                    EntryGrid entryGrid = this.getView().getControl("entryentity");
                    int[] rows = entryGrid.getSelectRows();
                    if (rows == null || rows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    openRpt(false);
                    break;
                // 退出
                case "exit":
                    showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？",
                        "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]), itemKey);
                    break;
                case "exit1":
                	// Handled as a nested click on "btn_close", so the close logic lives in one
                	// place.
                	this.itemClick(new ItemClickEvent(evt.getSource(), "btn_close", ""));
                	break;
                case "btnclose":
                    removeRunExamineWhenOpenSign();
                    if (isFromRelationGraph()) {
                        removeExamineRemarkColCache();
                        removeRelationCache();
                        this.getView().close();
                    }
                    else {
                        if (isModified() && canSaveReport()) {
                            showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "rptclose");
                        }
                        else {
                            rptCloseConfirm();
                        }
                    }
                    break;
                case "exportdata":
                    if (this.isApproveBill()) {
                        openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                    }
                    else {
                        openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                    }
                    break;
                // 导出数据 单张
                case "btn_export_data":
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                    break;
                // 导出模板
                case "btn_export_template":
                    openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    break;
                // 批量刷新规则	
                case "btn_recalc":
                    openReportRuleExecList();
                    break;
                // 多张导出模板
                case "btn_batch_export_template":
                    openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    break;
                // 多张导入数据
                case "btn_batch_import_data":
                	// Every row in the grid is collected, not only the selected ones. If a report
                	// process id repeats, the task name from the last row wins.
                	Set<Long> processIds = new HashSet<>(16);
                	Map<Long, String> reportTaskMap = new HashMap<>(16);
                	DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                	for (DynamicObject entryRowEntity : entryEntity) {
                		Long reportId = entryRowEntity.getLong("reportprocess.id");
                		processIds.add(reportId);
                		String taskName = entryRowEntity.getString("ls_taskname");
                		reportTaskMap.put(reportId, taskName);
					}
                	//判断报表是否锁定（前置任务是否启动） 
            		Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(processIds);
            		if (!lockedOrgRptMap.isEmpty()) {
            			StringBuilder tips = new StringBuilder();
            			tips.append(ResManager.loadKDString("不能导入数据：以下组织的任务未启动，请检查前置任务是否已完成。", "BgTaskExecutePlugin_112",
            					"epm-eb-formplugin", new Object[0])).append("\r\n");
            			// Organizations that this query does not return are left out of the
            			// message, but their lock still blocks the import.
            			DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree", "id,name", new QFilter[]{ new QFilter("id", "in", lockedOrgRptMap.keySet()) });
            			Set<String> names = new HashSet<>(16);
            			int i = 0;
            			for (DynamicObject org : orgList) {
							Long orgId = org.getLong("id");
							String orgName = org.getString("name");
							Set<Long> lockedRptIds = lockedOrgRptMap.get(orgId);
							for (Long lockedRptId : lockedRptIds) {
								String taskName = reportTaskMap.get(lockedRptId);
								// Duplicates are skipped on the joined text of organization name
								// and task name, and the counter only advances for new lines, so
								// an organization with two locked reports under the same task
								// yields a single line numbered 1.
								if (!names.add(orgName + taskName)) {
									continue;
								}
								tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。", "BgTaskExecutePlugin_111",
		            					"epm-eb-formplugin", new Object[] {++i, orgName, taskName}));
		            			tips.append("\n\r");
							}
						}
            			
            			this.getView().showTipNotification(tips.toString());
            			return;
            		}
            		importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                    break;
                // 导入数据 单张
                case "btn_import_data":
                    // A single import checks only that the task is enabled. A batch import checks
                    // front-task locks instead.
                    if (BgTaskExecuteHelper.isTaskNotEnable(
                        IDUtils.toLong(this.getPageCache().get("current_task")))) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                            "该任务未启用，无法进行操作。",
                            "BgTaskExecutePlugin_23", "epm-eb-formplugin",
                            new Object[0]));
                        return;
                    }
                    importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                    break;
                case "btn_exportdownloadlist_1":
                case "btn_exportdownloadlist":
                case "exportdownloadlist":
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                    break;
                // 新增附件
                case "upattachement":
                case "btn_attachement":
                    // The attachment page is told whether the report's process status fails the
                    // check, which it reads as read-only.
                    RptPluginCommonLogic.getInstance(this).showAttchement(!checkReportProcessStatus());
                    break;
                // 删除附件
                case "delattachement":
                    RptPluginCommonLogic.getInstance(this).deleteAttachment();
                    break;
                // 按出具类型审阅
                case "btn_auditreview":
                    // Auditing by issue type re-enables save. It also re-enables import and
                    // template export outside approval-bill reports.
                    cacheAuditList(this.getProcessIdStr());
                    auditRefresh(true);
                    this.getView().setVisible(true, new String[]{"save"});
                    if(!this.isApproveBill()) {
                    	this.getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                    }
                    break;

                case "updatetask":
                    updateProcessStatus();
                    break;
                // 编制说明
                case "btn_weavedesc":
                    getRptPluginCommonLogic().openWeaveDesPage();
                    break;
                // 查看审批流程
                case "btn_viewflow":
                    ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), "entryentity", "reportprocess_id");
                    break;
                // 查看流程图
                case "btn_viewchart":
                	Long taskApproveBill = getApproveBillId();
                	// With no bill on the page, the report's related bills are used. The set is
                	// unordered, so with several bills any one may be shown.
                	if (IDUtils.isEmptyLong(taskApproveBill)) {
                		Set<Long> approveBillIds = ViewFlowChartHelper.getReportRelBills(IDUtils.toLong(this.getPageCache().get("current_report_id")));
                		if (CollectionUtils.isNotEmpty(approveBillIds)) {
                			taskApproveBill = approveBillIds.iterator().next();
                		}
                	}
                    // The Long is unboxed for this comparison with 0.
                    if (taskApproveBill != 0) {
                        WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), taskApproveBill);
                    }else {
                    	this.getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "ReportPreparationListPlugin_47", "epm-eb-formplugin", new Object[0]));
                    }
                    break;
                // 查看审批意见
                case "btn_approveopinion":
                    ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), this.getCurrentReportProcessId(), this.getApproveBillId(), this.getModelId(), getPluginName());
                    break;
                // 传阅、加签、转交、协办等操作交由父页面处理
                case "btn_circulation":
                	this.invokeParentOperation("circulation");
                    break;
                case "btn_circulationrecord":
                	this.invokeParentOperation("circulationrecord");
                    break;
                case "btn_allowaddsign":
                	this.invokeParentOperation("allowaddsign");
                    break;
                case "btn_transfer":
                	this.invokeParentOperation("transfer");
                    break;
                case "btn_coordinate":
                	this.invokeParentOperation("coordinate");
                    break;
                case "btn_coortransfer":
                	this.invokeParentOperation("coortransfer");
                    break;
                // 返回列表
                case "btn_tolist":
                    this.clickBack();
                    break;
                // 单据报表：审批页面“批准”入口，将详情入口转向父页面
                case "btn_approve": {
                	this.invokeParentOperation("openapprovepanel");
                    break;
                }
                // 单据报表reject
                case "btn_reject": {
                    // Rejecting needs a parent view. Without one the click does nothing.
                    // sendFormAction pushes to the client the actions queued on the parent.
                    IFormView parentView = this.getView().getParentView();
                    if(parentView == null){
                        return;
                    }
                    Long currentReportProcessId = this.getCurrentReportProcessId();
                    ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(), getApproveBillId(),
                        getModelId(), Sets.newHashSet(currentReportProcessId));
                    this.getView().sendFormAction(parentView);
                    break;
                }
                case "btn_rejectonreport":
                    Long _currentReportProcessId = this.getCurrentReportProcessId();
                    ApproveOptimization.getInstance().openSingleRejectPage(
                        this.getView(),
                        this.getPluginName(),
                        getApproveBillId(),
                        this.getModelId(),
                        Sets.newHashSet(_currentReportProcessId)
                    );
                    break;
                case "approve":
                    Long processId = this.getCurrentReportProcessId();
                    Long _approveBillId = this.getApproveBillId();
                    Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
                    String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
                    DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                        new QFilter[]{ new QFilter("id", "=", _approveBillId) });
                    // Review is offered only when the approval bill exists. The query also aliases
                    // billno and billstatus to the names the approve page expects.
                    if (bill != null) {
                        approveInfos.put(_approveBillId, bill);
                        int[] approveStatu = new int[1];
                        ApproveOptimization.getInstance().checkAuditAndShowApprovePage(this.getView(), approveStatu, Collections.singletonList(_approveBillId), Collections.singletonList(processId),
                                approveInfos, "", this.getPluginName(), this.getModelId(), false, true);
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核。",
                                "BgTaskExecutePlugin_106", "epm-eb-formplugin", new Object[0]));
                    }
                    break;

                case "unaudit":
                    RptPluginCommonLogic.getInstance(this).checkUnApprovePerm();
                    showConfirm(ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？", "ReportPreparationListPlugin_58",
                            "epm-eb-formplugin", new Object[0]), "unauditReport");
                    break;

                case "btn_viewcentralreport_l":
                    List<Long> selectedProcessIds = this.getSelectedProcessIds();
                    if (selectedProcessIds.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "BgTaskExecutePlugin_102",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    Map<Long, Long> processRefApproveBillIds = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(
                            selectedProcessIds);
                    Set<Long> approveBills = new HashSet<>(processRefApproveBillIds.values());
                    // A mapped value of 0 marks a report with no bill. For example, mappings to
                    // 101, 101 and 0 are refused, and 101 and 102 are refused because they are two
                    // bills.
                    if (approveBills.contains(0L)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("选择的报表存在未关联单据的报表。", "BgTaskExecutePlugin_103",
                                        "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    if (approveBills.size() > 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("不能同时查看多个单据的归口审核表。", "BgTaskExecutePlugin_104",
                                        "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    CentralOptimization.getInstance().openCentralApproveList(this.getView(), this.getModelId(),
                            processRefApproveBillIds, this.getPluginName(), false);
                    break;
                case "batchcheck_inlist":
                	EntryGrid reportLs = this.getView().getControl("entryentity");
                	int[] selectRows = reportLs.getSelectRows();
                    if (selectRows == null || selectRows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // An id of 0 means no organization is picked in the left tree, and the member
                    // range below is built from that organization.
                    if (this.getCurrentOrgId() == 0L) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择左树组织", "CommitCommandCommon_4", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    //弹出组织选择界面
                    Long viewId = this.getCurrentOrgViewId();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "batch_examine");
                    MemberF7Parameter f7Param = NewF7Utils.multipleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
                    // The root cannot be picked, and choices are limited to entity members found
                    // under the current organization within the current view.
                    f7Param.setCanSelectRoot(false);
                    f7Param.setViewId(viewId);
                    Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(this.getIModelCacheHelper(), viewId, this.getCurrentOrgId(), kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_50.getValue());
                    f7Param.setSelectRangeIds(entityIdSetByRange);
                    NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
                    break;
                // 报表差异
                case "btn_versionconstrast":
                    new VersionConstrastHelper().versionconstast(this, this.getReportProcessPlugin());
                    break;
                case "btn_exportvc":
                    new VersionConstrastExportHelper("0", true, false, this.getCurrentOrgViewId()).exportBatch(this, this.getModel());
                    break;
                case "btn_showsetting":
                    openShowSettingPage();
                    break;
                case "btn_rpa_export":
                    openRpaSchemePage();
                    break;
                // 调整说明
                case "adjustremark":
                    AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(),
                            AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
                    break;
                // 调整记录，存在未保存的调整记录时先确认是否保存
                case "adjustrecord":
                    // The cache key is the page id and the current report process id joined by
                    // "#". Pending records lead to a save prompt, and this branch ends with break
                    // rather than return.
                    List<AdjustSaveDto> adjustCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + this.getCurrentReportProcessId());
                    if (null != adjustCache && !adjustCache.isEmpty()) {
                        this.showConfirm(ResManager.loadKDString("未保存的调整记录不会被更新显示，是否保存？",
                                "ReportPreparationListPlugin_57", "epm-eb-formplugin", new Object[0]), "saveAdjustActionId");
                        break;
                    }
                    AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(),
                            AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
                    break;
                default:
                	// Unknown keys go to the embedded report plugin when one exists, otherwise to
                	// the base list plugin. Showing empty rows also needs a refresh of this page.
                	AbstractReportPlugin plugin = this.getReportProcessPlugin();
                    if(plugin!=null){
                        plugin.itemClick(evt);
                        if("btn_showemptyrows".equals(itemKey)){
                            clickRefresh();
                        }
                    }else{
                        super.itemClick(evt);
                    }
                    break;
            }
            // Only branches that end with break reach this removal. Every early return skips it,
            // but the finally block below still runs for them.
            getPageCache().remove("approveAdjust");
        } finally {
            // This runs on every exit, including early returns. The nested itemClick calls made
            // for "save" and "exit1" run it once more in the inner call.
            if (this.getReportProcessPlugin() != null)
                this.getReportProcessPlugin().endSpreadProxy();
        }
    }

}
