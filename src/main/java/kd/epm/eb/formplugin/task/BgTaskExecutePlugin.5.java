package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.utils.EbBaseDataEditUtil;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener,FilterContainerInitListener,MainPage,ICustomStatusTabAp,ApproveBillEditSupport,IBaseEntryGridListPage,TreeNodeQueryListener,
        ITreeSearchVirtual {

    protected AbstractReportPlugin abstractReportPlugin = null;

    private Long modelId = 0L;

    /**
     * 打开财务报表插件
     */
    public void showFinReport(TreeNode node) {
        if (node == null)
            return;
        LimiterLock limiter = null;
        try {
            // Acquired before any lookup so that every path below, early returns included, counts
            // against the report-open limit until the finally block.
            limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
            // The examine-report list mode takes its own path and skips all task and report setup
            // below.
            if (isShowExamineReportList()) {
                treeNodeForExamineReport();
                return;
            }

            Long curTaskId = IDUtils.toLong(getPageCache().get("current_task"));
            Long currentOrgViewId = getCurrentOrgViewId();

			// A single-element set with the current task id; the pre-task check runs before any
			// report or subtask id is cached.
			Set<Long> set = Sets.newHashSet(curTaskId);
			checkPreTask(set, ReportOperationEnum.EDIT, currentOrgViewId);

            // Must run before anything reads "current_report_id" or "current_report_status"; when
            // org, task list or node data is missing, or no report process matches, it still
            // returns true and leaves the previously cached id in place.
            if (!cacheCurrentReportId(node)){
                return;
            }

            //任务子表id
            if (!cacheCurrentSubTaskId(node))
                return;

            showExamineReportListPanel(false);
            getView().setVisible(true, "floatmenuap");
            setItemvisible(true, "multrptpanel", "eb_dimpanel" ,"btn_save");
            if (!isLeftTreeLocked()) {
                switchShowLeftPanel(false);
            }
            EbBaseDataEditUtil.clearBaseDataQfilterCache(getView());
            getView().updateView("multrptpanel");
            enableAllReportToolbar();

            getView().updateView("eb_dimpanel");
            setItemvisible(false, enableToolbarItemList());
            setItemvisible(false,"flexpanelap21","flexpanelap1","flexpanelap2","fieldsetpanelap");
            // Repeated after the hides at 107 and 108 so these three items end up visible whatever
            // those hide lists contain.
            setItemvisible(true, "multrptpanel", "eb_dimpanel" ,"btn_save");
            setItemvisible(false,"adjustremark");
            loadReport(node);
            // 添加右键菜单项
            RptPluginCommonLogic.getInstance(this).addContextMenuItems();
            // 审批详情的单据状态变更事件
            workFlowStatusChanged();

            // The local value shadows the field of the same name for the rest of this method.
            Long modelId =getModelId();
            //如上级单据正在审批中，父、当前节点保存按钮不可用
            if(ApproveOptimization.getInstance().isParentEntityInApprove(getView(), getTemplateId(), modelId)){
                getView().setEnable(false, "save");
            }
            //设置附件相关操作可用状态
            Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
            boolean isCanEdit = this.checkReportProcessStatus();
            // The attachment button stays enabled when the report is not editable if a template
            // attachment already exists for the current page members.
            getView().setEnable((isCanEdit||getReportProcessPlugin().getAttachementPk(modelId, reportProcessId, getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null), "btn_attachement");
            //审批意见
            Long approveBillId = getApproveBillId();
            String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId,approveBillId);
            // The approval opinion button is shown only for underway, completed or incomplete
            // status.
            getView().setVisible(BgTaskStateEnum.UNDERWAY.getNumber().equals(status)||BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                    ||BgTaskStateEnum.INCOMPLETE.getNumber().equals(status),"btn_approveopinion");
            //end 审批意见
            //只读权限 控制tab 编辑按钮
            if (isReadonly()) {
                getView().setVisible(false, "commit");
                getView().setEnable(false, "save", "btn_import_data", "currency_convert");
            }

            //中心报表只读，保存按钮置灰
            if (isRptReadonly()) {
                getView().setEnable(false, "save", "btn_import_data", "currency_convert");
            }
            //如果执行完成，根据条件设置可编辑性
            if (BgTaskExecuteHelper.isTaskNotEnable(curTaskId) && !isInProcessApproveBill()) {
                getView().setEnable(false, "save", "commit");
            }
            setItemvisible(abstractReportPlugin instanceof DynamicReportProcess , "btn_expandall");
            //获取当前节点审批状态，控制按钮的可用状态（报表状态）
            RejectStatus  processRejectStatus = approveCanEdit(reportProcessId,approveBillId);
            Boolean approveAdjust =CommonUtils.approveAdjust(modelId);
            // Bills opened from the central list skip this branch and fall through to the final
            // else.
            if(isApproveBill() && !CentralOptimization.getInstance().isFromCentralList(getView())){
                ApproveBillExistInfo approveBillExist = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(),getApproveBillInfo());
                if(ApproveBillExistInfo.EMPTY == approveBillExist ||ApproveBillExistInfo.REJECT == approveBillExist ){
                    getView().setVisible(true, "commit","save");
                }

                if(processRejectStatus.getCanEdit()){
                    // Save, import, template export and attachment delete are re-enabled only when
                    // the node can be edited and approval adjustment is on, overriding the
                    // disables above.
                    if(approveAdjust) {//权限控制
                        getView().setEnable(true, "save", "btn_import_data", "btn_export_template", "delattachement");
                    }
                }

                getView().setVisible(false,"btn_auditreview");
                //退回后，上一级提交人提交按钮显示
                if(isFromHasDealPage() && ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034)){
                    if(processRejectStatus.isRejectOnReport() && (processRejectStatus.isReportCurDeal() || processRejectStatus.isSubmitNode())){
                        getView().setVisible(true, "commit");
                        getView().setVisible(false, "cancelcommit");
                    }
                }

                boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
                if (fromWfApp){
                    getView().setVisible(false, "cancelcommit");
                }
                getView().setVisible(!fromWfApp&&processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode(), "approve");
                // For completed bills outside the workflow app, approve is shown but disabled and
                // unaudit is offered instead.
                if (!fromWfApp&&BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                    getView().setVisible(true, "approve");
                    getView().setEnable(false, "approve");
                    getView().setVisible(true,"unaudit");

                }else {
                    getView().setVisible(false,"unaudit");
                    getView().setEnable(true, "approve");
                }
            }else if(isFromRelationGraph()){
                //关联追溯打开单据相关处理
                getView().setVisible(false, "save");
                getView().setVisible(false,"btn_auditreview");
            }else{
                getView().setVisible(false,"btn_auditreview");
            }

            // 处理可编辑区域与不可编辑区域
            processMutex();

            // 选择单元格样式
            TabInfo prevSelectedTab  = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
            // When the node being opened is already the selected tab, the key cached under
            // "pervSelectKey" is used instead and removed, so it applies only once.
            String proSelectProcossKey = null;
            if(prevSelectedTab != null){
                proSelectProcossKey = prevSelectedTab.getTabKey();
                if(prevSelectedTab.getTabKey().equals(node.getId())){
                    proSelectProcossKey = getPageCache().get("pervSelectKey");
                    getPageCache().remove("pervSelectKey");
                }
            }
            getRptPluginCommonLogic().cacheLastSelectCell(proSelectProcossKey);
            getRptPluginCommonLogic().restoreCellSelect(node.getId());

            //调整原因
            if(approveAdjust){
                getView().setVisible(true, "adjustremark");
                if(isApproveBill()) {
                    if(processRejectStatus.getCanAdjust()){
                        // Any cached lock value other than the exact string "false" counts as
                        // locked; a missing value counts as unlocked.
                        if(getPageCache().get("reoportIsLock")!=null && !"false".equals(getPageCache().get("reoportIsLock"))) {//权限控制
                            getView().setEnable(false, "adjustremark","save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                        }
                        else{
                            this.setItemvisible(true,"save");
                            getView().setEnable(true, "adjustremark","save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                        }
                    }else if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
                        this.setItemvisible(true,"save");
                        getView().setEnable(true, "adjustremark","save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                    }else{
                        getView().setEnable(false, "adjustremark","save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                    }

                }else{
                    getView().setEnable(false,  "adjustremark");
                }

                // Placed after the approve-bill branch so unprepared or temp-saved reports never
                // get an enabled adjust remark, even where the branch above enabled it.
                if(BgTaskStateEnum.UNPREPARED.getNumber().equals(status)||BgTaskStateEnum.TEMPSAVE.getNumber().equals(status)){
                    //未规划/暂存 不能输入调整原因
                    getView().setEnable(false,  "adjustremark");
                }
            }

            //重算按钮控制
            boolean reCalcVisible = !isCentralBill() && !isApproveBill() && !BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))
                    && CommonUtils.btnReCalcVisible(getModelId())
                    && !BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                    && !BgTaskStateEnum.COMPLETED.getNumber().equals(status);
            getView().setVisible(reCalcVisible,"btn_recalc");

            // Checked last so a locked report disables save, commit, conversion and import
            // regardless of what the earlier steps enabled.
            boolean isLockReport = getPageCache().get("lockReportCache") != null;
            if(isLockReport){
                getView().setEnable(false, "save", "commit", "currency_convert", "btn_import_data");
            }
        } finally {
            // Runs on every exit, including the early returns at 79, 89 and 93 and any exception,
            // so the report-open limiter is always handed back; limiter stays null if acquire
            // itself throws.
            LimiterLock.release(limiter);
        }
    }

    private boolean cacheCurrentSubTaskId(TreeNode node) {
        final Object data = node.getData();
        // Node data is treated as a Map; without a "pi" entry the cached "subtaskid" is left
        // unchanged and opening continues.
        if (data != null && ((Map) data).get("pi") != null) {
            Long processId = IDUtils.toLong(((Map) data).get("pi"));
            DynamicObject object = QueryServiceHelper.queryOne("eb_taskprocess", "task",
                    new QFilter("id", "=", processId).toArray());
            // The process row no longer exists, so a tip is shown and false stops the report from
            // opening.
            if (object == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin"));
                return false;
            }
            getPageCache().put("subtaskid", object.getString("task"));
        }
        return true;
    }

    private boolean cacheCurrentReportId(TreeNode node) {
        String orgId = getPageCache().get("current_org");
        String taskListIds = getPageCache().get("current_taskp");
        Map nodeData = (Map) node.getData();

        // All three cache values and non-empty node data are required; otherwise nothing is
        // queried or cached and the caller continues with the earlier report id.
        if (StringUtils.isNotEmpty(orgId) && StringUtils.isNotEmpty(taskListIds) && (nodeData != null) && !nodeData.isEmpty()) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskListIds));
            DynamicObject tasklist = QueryServiceHelper.queryOne("eb_tasklist", "id, year, version, datatype",
                    qFilter.toArray());
            if (tasklist == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin"));
                return false;
            }
            Long year = tasklist.getLong("year");
            Long version = tasklist.getLong("version");
            Long datatype = tasklist.getLong("datatype");
            Long template = IDUtils.toLong(nodeData.get("ti"));

            QFilter reportProcessFilter = new QFilter("model", "=", getModelId());
            reportProcessFilter.and("entity", "=", IDUtils.toLong(orgId));
            reportProcessFilter.and("period", "=", year);
            reportProcessFilter.and("version", "=", version);
            reportProcessFilter.and("datatype", "=", datatype);
            // 限定为当前模板关联的reportprocess
            reportProcessFilter.and("template", "=", template);
            DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id,status", reportProcessFilter.toArray());
            if (report != null) {
                getPageCache().put("current_report_id", report.getString("id"));
                String status = report.getString("status");
                //暂存状态
                if(isCentralBill()){
                    ApproveBillInfo approveBillInfo = getApproveBillInfo();
                    if(approveBillInfo != null && approveBillInfo.isCentralBill() && ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus())){
                        status = BgTaskStateEnum.TEMPSAVE.getNumber();
                    }
                }
                getPageCache().put("current_report_status", status);
            }
        }

        return true;
    }

    /**
     * 是否供数视角。
     */
    private boolean isSupervisorView(){
        // True only when the show parameter "role" is exactly "supervisor".
        return "supervisor".equals(getView().getFormShowParameter().getCustomParam("role"));
    }
    /**
     * 过滤当前用户的可编辑组织。
     * @param qb
     */
    @Override
    public void filterCurrentUser(QFBuilder qb) {
        if (qb == null)
            return;
        // The supervisor view filters by supervisor only and returns, so the executor filter is
        // never added on top.
        if(isSupervisorView()) {
            qb.add("entryentity.supervisor", "=", getUserId());
            return;
        }
        // Approve bills and budget forms get no user filter at all.
        if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(getView()))
            qb.add("executors.fbasedataid_id", "=", getUserId());
    }

    private void enableAllReportToolbar() {
		SpreadContainer spreadContainer = new SpreadContainer(getView(), getSpreadKey());
		spreadContainer.lockToolbarItems(new ArrayList<>(16), ToolBarItemsEnum.getValuesNoMerge());
		spreadContainer.hideContextMenuItems(new ArrayList<>(16), Arrays.asList(ContextMenuItemsEnum.values()));
    }

}
