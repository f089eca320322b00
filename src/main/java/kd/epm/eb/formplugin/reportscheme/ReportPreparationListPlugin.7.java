package kd.epm.eb.formplugin.reportscheme;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approveBill.ViewFlowChartHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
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
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.asynctask.helper.ReportJobHelper;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener ,BeforeF7SelectListener,AfterF7SelectListener,ClickListener
        ,ItemClickListener ,TreeNodeClickListener,IReportBySchemePlugin, IRptMutexSupport,FilterContainerInitListener,EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    // Dispatches toolbar clicks by item key. Keys that are not listed go to the current report
    // plugin, or back to the base list when no report plugin exists.
    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //校验周期分配状态
        PeriodDisUtils.checkPeriodDistributionItemKey(this,itemKey);
        try {
            // This message is shared by the save and currency conversion cases when the report
            // status forbids the action.
            String curPageProcessErrorMsg = ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25", "epm-eb-formplugin");
            switch (itemKey) {
                case "btn_refresh":
                    refreshReportList();
                    break;
                case "btn_batchcommit": {//提交
                    // 提交检查 过滤被禁用或者被关闭的方案
                    if (ReportHelper.isRptSchemeClosed(this.getCurrentSchemeAssignId())) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin"));
                        return;
                    }
                    String sourceFrom = getPageCache().get("sourceFrom");
                    // Commits from the excel source go straight to the single-org commit and skip
                    // the row selection, the 100-organization limit and the unprepared prompt
                    // below.
                    if (StringUtils.equals("excel", sourceFrom)) {
                        doSingleOrgListCommit(itemKey);
                    } else {
                        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
                        int[] selectRowsIndex = control.getSelectRows();
                        // A commit needs at least one selected row in the report list.
                        if (selectRowsIndex.length == 0) {
                            getView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59", "epm-eb-formplugin"));
                            return;
                        }
                        boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(getModelId(), UserUtils.getUserId());
                        boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(getModelId());
                        // Unprepared reports are collected only when the user has not turned off
                        // the prompt and the model parameter asks for confirmation. Otherwise
                        // rptTemps stays empty, hasUnPrepared is false, and the commit goes ahead
                        // directly.
                        boolean needCheckPrepared = (!noAgainPrompt) && isUnWeaveReportConfirm;
                        Map<Long, Set<Long>> entityReportProcessMap = new HashMap<>(16);
                        List<ApproveBillRptTemp> rptTemps = new ArrayList<>();
                        for (int selectRow : control.getSelectRows()) {
                            DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                            // Selected rows that have no entry entity are skipped and count toward
                            // neither the organization limit nor the prompt.
                            if (entryRowEntity != null) {
                                long entityId = entryRowEntity.getLong("process.entity.id");
                                long reportProcessId = entryRowEntity.getLong("process.id");
                                if (needCheckPrepared) {
                                    ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                                    approveBillRptTemp.setTempName(entryRowEntity.getString("process.template.name"));
                                    approveBillRptTemp.setStatus(entryRowEntity.getString("process.status"));
                                    approveBillRptTemp.setRptId(reportProcessId);
                                    approveBillRptTemp.setOrgId(entityId);
                                    rptTemps.add(approveBillRptTemp);
                                }
                                // Reports are grouped by organization, and the set drops duplicate
                                // report ids. Two selected reports of the same organization give
                                // one map entry of size 2, so they stay on the single-org path.
                                Set<Long> reportProcessIds = entityReportProcessMap.computeIfAbsent(entityId, t -> new HashSet<>(16));
                                reportProcessIds.add(reportProcessId);
                            }
                        }

                        // The limit counts distinct organizations, not reports. For example, 250
                        // reports spread over 80 organizations pass, but one report each for 101
                        // organizations is refused.
                        if (entityReportProcessMap.size() > 100) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin"));
                            return;
                        }
                        if (needCheckPrepared){
                            // This must run before the UNPREPARED filter below, because that
                            // filter reads the status held in each temp after this call.
                            ApproveBillUtil.updateRptInfos(rptTemps);
                        }
                        boolean hasUnPrepared = rptTemps.stream().anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
                        // The callback id mirrors the branch at the end of this case. The confirm
                        // dialog's close callback can then resume the multi-org path for more than
                        // one organization and the single-org path otherwise.
                        String closeCallBackId = entityReportProcessMap.size() > 1 ? "batchcommit_multi_notpromptconfirm" : "batchcommit_notpromptconfirm";
                        if (hasUnPrepared) {
                            List<ApproveBillRptTemp> unPreparedList = rptTemps.stream().filter(e -> (BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()))).collect(Collectors.toList());
                            CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(),
                                    "eb_notprompt_confirm", this, "", closeCallBackId, this.getModelId(), IDUtils.toLong(this.getOrgViewId()));
                            return;
                        } else {
                            if (entityReportProcessMap.size() > 1) {
                                doMultiOrgCommit(entityReportProcessMap);
                            } else {
                                doSingleOrgListCommit(itemKey);
                            }
                        }
                    }
                }
                break;
                case "examinecheck_inlist":
                    this.getCommitPlugin(itemKey).execute(this);
                    break;
                case "btn_batchopen": //批量打开
                    String totalSelect = (String) getPageCache().get("totalSelect");
                    List<Long> processIds = new ArrayList<>(16);
                    // With no cached selection, processIds stays empty and the tip below is shown.
                    if (StringUtils.isNotEmpty(totalSelect)) {
                        Set<Long> total = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
                        DynamicObjectCollection entryRowList = this.getModel().getEntryEntity("billlist_entity");
                        for (DynamicObject entryObj : entryRowList) {
                            Long processId = entryObj.getLong("process.id");
                            if (total.contains(processId)) {
                                processIds.add(processId);
                            }
                            // Stops once as many matches have been found as there are cached ids.
                            // The open order follows the grid rows, not the cached set, and cached
                            // ids that are not in the grid are left out.
                            if (processIds.size() >= total.size()) {
                                break;
                            }
                        }
                    }
                    if (processIds.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin"));
                        return;
                    }
                    getPageCache().put("current_taskp", String.valueOf(this.getSchemeId()));
                    getRptPluginCommonLogic().batchOpenReports(processIds, this.getOrgViewId());
                    break;
                case "refresh": {
                    this.removeRelationCache();
                    this.removeExamineRemarkColCache();
                    TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                    if (tabInfo != null) {
                        this.getRptPluginCommonLogic().updateReportTabStatus();
                        this.fireReportTabSelectedEvent(tabInfo.getTabKey());
                        // Reports that were put in the audit list by "btn_auditreview" get the
                        // save button back after a refresh.
                        if (getRptPluginCommonLogic().isApproveBill()) {
                            List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
                            if (cacheAuditList != null && cacheAuditList.contains(this.getPageCache().get("current_report_id"))) {
                                this.getView().setVisible(true, "save");
                            }
                        }
                    }
                    // 刷新报表内容显示
                    String json = this.getPageCache().get("currentFloatId");
                    // The report is shown again only when a float id is cached for this page.
                    if (StringUtils.isNotEmpty(json)) {
                        Long viewId = this.getCurrentReportProcessId();
                        this.showInContainerDesigner(ShowType.InContainer, Collections.singletonList(viewId));
                    }
                    // 刷新调差备注高亮显示
                    if (this.getView().getPageCache().get("remarkAdjrecord" + this.getCurrentReportProcessId()) != null) {
                        // The highlight styles of adjustment remarks are cached per report process
                        // as Base64 data and applied again after a refresh, because the refresh
                        // redraws the sheet.
                        List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64((String) this.getView().getPageCache().get("remarkAdjrecord" + this.getCurrentReportProcessId()));
                        if (lastAreaStyles != null && lastAreaStyles.size() > 0) {
                            this.getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                        }
                    }
                    break;
                }
                case "commit": { //提交，校验缓存的数据顺序是否改变
                    LogStats commitStats = new LogStats("report-commit-log:");
                    commitStats.addInfo("report-commit-start.");
                    // 提交检查 过滤被禁用或者被关闭的方案
                    if (ReportHelper.isRptSchemeClosed(this.getCurrentSchemeAssignId())) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin"));
                        return;
                    }
                    commitStats.add("isRptSchemeClosed end");
                    // 校验行未勾选,被禁用或者处于审核中的行
                    Boolean unCommitCheck = ApproveOptimization.getInstance().checkSelectRowType(this.getView(), false);
                    // When the selected row cannot be committed, the click is re-dispatched as
                    // "refresh" to reload the report state instead of committing.
                    if (unCommitCheck) {
                        ItemClickEvent evt1 = new ItemClickEvent(this, "refresh", "");
                        itemClick(evt1);
                    } else {
                        commitStats.add("checkSelectRowType end");
                        //校验excle的行列顺序
                        String sortInfo = (String) (this.getView().getPageCache().get(getSortInfoKey()));
                        // A cached sort change defers the commit. handleCommit is then reached
                        // only through the "sortInfoConfirm" callback, and "handleCommit end" is
                        // not logged on this path.
                        if (StringUtils.isNotEmpty(sortInfo)) {
                            //提示顺序已改变，是否操作保存报表后再提交 复用方案选择的text"FixReportProcess_35"
                            this.getView().showConfirm(ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
                        } else {
                            handleCommit(itemKey);
                            commitStats.add("handleCommit end");
                        }
                    }
                    commitStats.addInfo("report-commit-end.");
                    log.info(commitStats.toString());
                    break;
                }
                case "cancelcommit": {
                    LogStats stats = new LogStats("report-cancelcommit-log:");
                    stats.addInfo("report-cancelcommit-start.");
                    stats.add("checkPerm end");
                    this.getCommitPlugin(itemKey).execute(this);
                    stats.add("execute end");
                    // The adjustment cache key is the page id and the report process id joined by
                    // "#", the same key the "adjustrecord" case reads. Clearing it together with
                    // the modified flag means no unsaved-data prompt follows a cancel commit.
                    AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getCurrentReportProcessId());
                    getView().getPageCache().remove("adjPageModel_" + this.getProcessId());
                    this.getReportProcessPlugin().setModified(false);
                    //点击反提交，不触发刷新
                    handleStatusChange();
                    stats.add("clickRefresh end");
                    stats.addInfo("report-cancelcommit-end.");
                    log.info(stats.toString());
                    break;
                }
                case "btn_auditreview": {
                    // Adding the report id to the audit list lets a later "refresh" show the save
                    // button again for this report.
                    getRptPluginCommonLogic().cacheAuditList(this.getPageCache().get("current_report_id"));
                    auditRefresh(true);
                    this.getView().setVisible(true, "save");
                    break;
                }
                case "save":
                    //判断select的行是否被禁用和关闭
                    if (!checkReportProcessStatusAndApproveEdit()) {
                        ItemClickEvent evt1 = new ItemClickEvent(this, "refresh", "");
                        itemClick(evt1);
                        this.getView().showTipNotification(curPageProcessErrorMsg);
                        return;
                    }
                    // Marks that this save came from the toolbar button, before SaveCommand runs.
                    getView().getPageCache().put("isFromItemClickSave", "true");
                    //判断报表数据是否已执行，已执行则修改对应行状态
                    updateReportStatus();
                    SaveCommand saveCommand = new SaveCommand();
                    saveCommand.execute(this);
                    break;
                case "examine_check": //执行检查
                    this.removeExamineRemarkColCache();
                    new BgExamineCheckCommand(itemKey).execute(this);
                    break;
                case "examine_report":
                    new BgExamineReportCommand(itemKey).execute(this);
                    break;
                case "examinereport_inlist":
                    showExamineReportListPanel(true);
                    new BgExamineReportCommand(itemKey).execute(this);
                    break;
                case "examine_remark":
                    this.removeExamineRemarkColCache();
                    ReportJobHelper.startExamineCheckJob(this.getView(), this.getPluginName(), itemKey);
                    break;
                case "btn_attachement":
                case "upattachement":
                    //附件
                    getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
                    break;
                case "delattachement":
                    //删除附件
                    getRptPluginCommonLogic().deleteAttachment();
                    break;
                case "currency_convert":
                    //币种换算
                    if (!checkReportProcessStatus()) {
                        this.getView().showTipNotification(curPageProcessErrorMsg);
                        return;
                    }
                    getRptPluginCommonLogic().openCurrencyCounvertParamPage();
                    break;
                case "exportdata":
                    if (isApproveBill()) {
                        openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                        break;
                    }
                    openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                    break;
                case "btn_recalc":
                    openReportRuleExecList();
                    break;
                case "btn_export_data": {
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                    break;
                }
                case "btn_exportbyorg": {
                    openExportDataByOrgPage();
                    break;
                }
                case "btn_export_template": {//导出模版
                    openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    break;
                }
                case "btn_batch_export_template": {//批量导出模版
                    openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                    break;
                }
                case "btn_batch_import_data": {//批量导入数据
                    importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                    break;
                }
                case "btn_import_data": {//导入数据
                    importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                    break;
                }
                case "btn_exportdownloadlist":
                case "btn_exportdownloadlist_1":
                case "exportdownloadlist": {
                    //下载导出数据
                    ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                    break;
                }
                case "btn_close": //关闭工作底稿
                    removeExamineRemarkColCache();
                    if (isFromRelationGraph()) {
                        this.closeDimDetailChildView();
                        this.removeRelationCache();
                        getView().close();
                        break;
                    }
                    String tabKey = (String) getView().getPageCache().get("current_report_id");
                    ApproveBillInfo approveBillInfo = getApproveBillInfo();
                    //集中审核的单报表关闭重新拼接tabKey
                    if (CentralOptimization.getInstance().isFromCentralList(this.getView()) || (approveBillInfo != null && approveBillInfo.isCentralBill())) {
                        Long approveBillId = this.getApproveBillId();
                        tabKey = tabKey + "!" + approveBillId;
                    }
                    // With unsaved changes, the tab key is parked in "pendingSwitchTabKey" and
                    // closing continues in the "itemclose" confirm callback. None of the cleanup
                    // below runs on this path.
                    if (isModified() && canSaveReport()) {
                        getPageCache().put("pendingSwitchTabKey", tabKey);
                        this.showConfirmWithCancel(
                                ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin"),
                                "itemclose");
                        break;
                    }
                    getRptPluginCommonLogic().closeTab(tabKey);
                    // The report mutex lock is released only after its tab has been closed.
                    if (this.isNeedMutexLock()) {
                        String lockKey = (String) this.getPageCache().get("eb_rpt_mutexkey");
                        this.getAppCacheMutexRequestService().releaseMutexLock(lockKey, true);
                    }
                    selectRow();
                    // Clearing the sort info here keeps a closed report from triggering the
                    // sort-changed prompt on a later commit.
                    this.getView().getPageCache().remove(this.getSortInfoKey());
                    this.closeDimDetailChildView();
                    this.removeRelationCache();
                    clearAjdustCache();
                    break;
                case "exit": //退出关闭所有工作底稿
                    showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin"), itemKey);
                    break;
                case "btn_weavedesc": //关联说明
                    getRptPluginCommonLogic().openWeaveDesPage();
                    break;
                case "btn_viewchart": {
                    Long taskApproveBill = ApproveOptimization.getInstance().getApproveId(getView());
                    // When the view carries no approval bill, the first bill that the report is
                    // related to is used instead.
                    if (IDUtils.isEmptyLong(taskApproveBill)) {
                        Long reportProcessId = IDUtils.toLong(this.getView().getPageCache().get("current_report_id"));
                        Set<Long> approveIds = ViewFlowChartHelper.getReportRelBills(reportProcessId);
                        if (CollectionUtils.isNotEmpty(approveIds)) {
                            taskApproveBill = approveIds.iterator().next();
                        }
                    }
                    // An id of 0 means that no bill was found by either lookup.
                    if (taskApproveBill != 0) {
                        WorkflowServiceHelper.viewFlowchart(getView().getPageId(), taskApproveBill);
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "ReportPreparationListPlugin_47", "epm-eb-formplugin"));
                    }
                    break;
                }
                case "btn_approveopinion": {
                    ApproveOptimization.getInstance().viewApproveOpinion(getView(), this.getCurrentReportProcessId(), this.getApproveBillId(), this.getModelId(), this.getPluginName());
                    break;
                }
                //主动审核工具栏按钮转流程审核提交操作增加按钮：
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
                case "btn_tolist": {
                    //主动审核页面转审批中心流程列表
                    if (isModified() && canSaveReport()) {
                        this.showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin"), "treepanelswitchrpt");
                        break;
                    }
                    if (isCentralBill()) {
                        // Opened from the central list, and not in open-all mode, the page returns
                        // to that list instead of closing the view.
                        if (CentralOptimization.getInstance().isFromCentralList(this.getView()) && !CentralOptimization.getInstance().isCentralOpenAll(this.getView())) {
                            getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
                            return;
                        }
                        this.getView().close();
                    } else {
                        switchShowLeftPanel(true);
                    }
                    break;
                }
                case "btn_approve":
                    invokeParentOperation("openapprovepanel");
                    break;
                case "btn_batchcancel":
                    ApproveOptimization.getInstance().batchCancel(this.getView(), this.getPluginName());
                    break;
                case "btn_batchapprove":
                    ApproveOptimization.getInstance().batchApprove(this.getView(), "billlist_entity", this.getPluginName(), getModelId());
                    break;
                case "btn_batchunapprove": {
                    ApproveOptimization.getInstance().batchUnAudit(this.getView(), this.getPluginName(), this.getCurrentSchemeAssignId());
                    break;
                }
                case "btn_viewchart_l": {
                    ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), "billlist_entity", "process.id");
                    break;
                }
                case "btn_approveopinion_l": {
                    Long reportId = ApproveOptimization.getInstance().getSelectReportId(this.getView(), "billlist_entity");
                    // Without a single selected report, the click does nothing.
                    if (reportId == null) return;
                    ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), reportId, this.getModelId(), this.getPluginName());
                    break;
                }
                case "btn_reject": { //驳回
                    IFormView parentView = this.getView().getParentView();
                    if (parentView == null) return;
                    Long currentReportProcessId = this.getCurrentReportProcessId();
                    //ApproveBillEditPlugin处理该操作
                    ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(), ApproveOptimization.getInstance().getApproveId(this.getView()), this.getModelId(), Sets.newHashSet(currentReportProcessId));
                    this.getView().sendFormAction(parentView);
                    break;
                }
                case "btn_rejectonreport": {
                    Long _currentReportProcessId = this.getCurrentReportProcessId();
                    ApproveOptimization.getInstance().openSingleRejectPage(this.getView(), this.getPluginName(), ApproveOptimization.getInstance().getApproveId(this.getView()), this.getModelId(), Sets.newHashSet(_currentReportProcessId));
                    break;
                }
                case "approve": {
                    Long processId = this.getCurrentReportProcessId();
                    Long _approveBillId = ApproveOptimization.getInstance().getApproveId(this.getView());
                    Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
                    // The aliases "reportname" and "status" are the field names under which the
                    // approval page reads this bill.
                    final String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
                    DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", _approveBillId)});
                    if (bill != null) {
                        approveInfos.put(_approveBillId, bill);
                        // With unsaved changes, the approval page is not opened here. The user is
                        // asked to save first through the "confirmSave" callback.
                        if (isModified() && canSaveReport()) {
                            this.showConfirm(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin"), "confirmSave");
                        } else {
                            ApproveOptimization.getInstance().checkAuditAndShowApprovePage(this.getView(), new int[1], Collections.singletonList(_approveBillId), Collections.singletonList(processId), approveInfos, "", this.getPluginName(), this.getModelId(), false, true);
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核。", "ReportPreparationListPlugin_50", "epm-eb-formplugin"));
                        return;
                    }
                    break;
                }
                case "unaudit": { //反审核，走独立的自定义方法
                    this.showConfirm(
                            ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？", "ReportPreparationListPlugin_58", "epm-eb-formplugin"), "unauditReport");
                    break;
                }
                case "btn_viewcentralreport_l": {
                    Map<Long, Long> selectedReportProcessIdSet = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());
                    if (selectedReportProcessIdSet.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "ReportPreparationListPlugin_52", "epm-eb-formplugin"));
                        return;
                    }
                    Set<Long> approveBills = new HashSet<>(selectedReportProcessIdSet.values());
                    // The values of this map are approval bill ids, and 0 marks a report without a
                    // bill. All selected reports must belong to exactly one bill.
                    if (approveBills.contains(0L)) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表。", "ReportPreparationListPlugin_53", "epm-eb-formplugin"));
                        return;
                    }
                    if (approveBills.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表。", "ReportPreparationListPlugin_54", "epm-eb-formplugin"));
                        return;
                    }
                    CentralOptimization.getInstance().openCentralApproveList(this.getView(), this.getModelId(), selectedReportProcessIdSet, this.getPluginName(), false);
                    break;
                }
                //通过报表提交服务提交选中的报表
                case "btn_extendsubmit": {
                    // Stores the commit type as "btn_batchcommit" so later steps treat this submit
                    // as a batch commit.
                    getPageCache().put("commitType", "btn_batchcommit");
                    ReportSubmitRequest reportSubmitRequest = new ReportSubmitRequest();
                    reportSubmitRequest.setModelId(this.getModelId());
                    reportSubmitRequest.setNeedCheckMetricNotNull(true);
                    reportSubmitRequest.setProcessId(this.getCurrentSchemeAssignId());
                    reportSubmitRequest.setSubmitEntityId(this.getLeftCurrentEntityId());
                    EntryGrid reportLs = this.getView().getControl("billlist_entity");
                    int[] selectRows = reportLs.getSelectRows();
                    Set<Long> toSubmitRptIds = new HashSet<>(16);
                    // The map is keyed by template id, so two selected rows of the same template
                    // keep one entry: the later text replaces the value at the first position.
                    Map<Long, String> rptApproveDescMap = new LinkedHashMap<>(16);
                    List<ApproveBillRptTemp> approveBillRptTemps = new ArrayList<>(16);
                    for (int selectRow : selectRows) {
                        DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                        toSubmitRptIds.add(entryRowEntity.getLong("process.id"));
                        rptApproveDescMap.put(entryRowEntity.getLong("process.template.id"), ResManager.loadResFormat("批注", "", "epm-eb-formplugin", selectRow));
                        ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                        approveBillRptTemp.setOrgId(entryRowEntity.getLong("process.entity.id"));
                        approveBillRptTemp.setTempId(entryRowEntity.getLong("process.template.id"));
                        approveBillRptTemp.setRptId(entryRowEntity.getLong("process.id"));
                        approveBillRptTemps.add(approveBillRptTemp);
                    }
                    reportSubmitRequest.setRptIds(toSubmitRptIds);
                    reportSubmitRequest.setSubmitEntityViewId(this.getSchemeOrgViewId());
                    reportSubmitRequest.setTaskListId(this.getSchemeId());
                    reportSubmitRequest.setApproveNote(ResManager.loadKDString("测试审批说明", "", "epm-eb-formplugin"));
                    reportSubmitRequest.setRptApproveDescMap(rptApproveDescMap);
                    reportSubmitRequest.setExtendParamMap(new LinkedHashMap<>(16));
                    // The request is sent as a bean property map, and the service's reply is
                    // parsed back from its JSON text.
                    Object o = DispatchServiceHelper.invokeBizService("epm", "eb", "ReportSubmitService", "submit", new Object[]{new BeanMap(reportSubmitRequest)});
                    ReportSubmitResponse reportSubmitResponse = SerializationUtils.fromJsonString(o.toString(), ReportSubmitResponse.class);
                    //提交弹框--校验结果
                    if (CollectionUtils.isNotEmpty(reportSubmitResponse.getMetricNotNullCheckReports())) {
                        ApproveBillSubMitInfo approveBillSubMitInfo = new ApproveBillSubMitInfo();
                        approveBillSubMitInfo.setRptTemps(approveBillRptTemps);
                        new MetricNotNullCheck().showMetricNotNullCheck(this.getModelId(), this.getView(), this, reportSubmitResponse.getMetricNotNullCheckReports(), approveBillSubMitInfo);
                    }
                    //显示执行检查失败
                    if (CollectionUtils.isNotEmpty(reportSubmitResponse.getExamineCheckReports())) {
                        new CommitExaminCheck().showExamineResult(ExamineExecTypeEnum.Commit, this, getView(), reportSubmitResponse.getExamineCheckReports());
                    }
                    // Only SUCCESS refreshes the list. WARN shows warnings and leaves the list as
                    // it is, and any other status shows the errors followed by a generic failure
                    // message.
                    if (ReportSubmitResponse.SubmitStatusEnum.SUCCESS == reportSubmitResponse.getStatus()) {
                        if (CollectionUtils.isNotEmpty(reportSubmitResponse.getSuccessInfoList())) {
                            getView().showSuccessNotification(String.join(";", reportSubmitResponse.getSuccessInfoList()));
                        }
                        getView().showSuccessNotification(ResManager.loadKDString("提交成功", "", ""));
                        this.refreshReportList();
                    } else {
                        if (ReportSubmitResponse.SubmitStatusEnum.WARN == reportSubmitResponse.getStatus()) {
                            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getWarningInfoList())) {
                                getView().showTipNotification(String.join(";", reportSubmitResponse.getWarningInfoList()));
                            }
                        } else {
                            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getErrorInfoList())) {
                                getView().showErrorNotification(String.join(";", reportSubmitResponse.getErrorInfoList()));
                            }
                            getView().showErrorNotification(ResManager.loadKDString("提交失败", "", ""));
                        }
                    }
                    break;
                }
                case "batchcheck_inlist": {
                    EntryGrid reportLs = this.getView().getControl("billlist_entity");
                    int[] selectRows = reportLs.getSelectRows();
                    // Without a selected report, no entity picker is opened.
                    if (selectRows == null || selectRows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1", "epm-eb-formplugin"));
                        return;
                    }
                    Long viewId = (Long) this.getOrgViewId();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "batch_examine");
                    // The entity picker cannot select the root. It is limited to the members in
                    // range VALUE_50 of the current left entity in this org view, and the choice
                    // comes back through the "batch_examine" callback.
                    MemberF7Parameter f7Param = NewF7Utils.multipleF7(this.getModelId(), NewF7Utils.getDimension(this.getModelId(), SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
                    f7Param.setCanSelectRoot(false);
                    f7Param.setViewId(viewId);
                    f7Param.setBusModelId(this.getSchemeBizRange());
                    Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(getModelCacheHelper(), viewId, getLeftCurrentEntityId(), RangeEnum.VALUE_50.getValue());
                    f7Param.setSelectRangeIds(entityIdSetByRange);
                    NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
                    break;
                }
                case "btn_versionconstrast": {
                    VersionConstrastHelper helper = new VersionConstrastHelper();
                    helper.versionconstast(this, getReportProcessPlugin());
                    break;
                }
                case "btn_exportvc": {
                    VersionConstrastExportHelper helper = new VersionConstrastExportHelper("0", true, false, getSchemeOrgViewId());
                    helper.exportBatch(this, this.getModel());
                    break;
                }
                case "btn_showsetting":
                    // 显示设置 弹框
                    this.openShowSettingPage();
                    break;
                case "btn_rpa_export":
                    // RPA 模板导出 弹框
                    this.openRpaSchemePage();
                    break;
                case "adjustremark":
                    AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
                    break;
                case "adjustrecord":
                    List<AdjustSaveDto> adjustCache = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() + "#" + getCurrentReportProcessId());
                    // Unsaved adjustments are offered for saving first, because the record page
                    // does not show them. The page opens only through the "saveAdjustActionId"
                    // callback.
                    if (adjustCache != null && adjustCache.size() > 0) {
                        this.showConfirm(ResManager.loadKDString("未保存的调整记录不会被更新显示，是否保存？", "ReportPreparationListPlugin_57", "epm-eb-formplugin"), "saveAdjustActionId");
                    } else {
                        AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
                    }
                    break;
                default:
                    AbstractReportPlugin plugin = this.getReportProcessPlugin();
                    if (plugin != null) {
                        plugin.itemClick(evt);
                        // Empty-row display is toggled by the report plugin, and the list then
                        // needs a refresh to show the change.
                        if ("btn_showemptyrows".equals(itemKey)) {
                            clickRefresh();
                        }
                    } else {
                        super.itemClick(evt);
                    }
                    break;
            }
            // This runs only when a case ends with break. Every early return above skips it, so
            // "approveAdjust" stays in the page cache after a rejected or deferred action.
            getPageCache().remove("approveAdjust");
        } finally {
            if (this.getReportProcessPlugin() != null) {
                this.getReportProcessPlugin().endSpreadProxy();
            }
        }
    }

}
