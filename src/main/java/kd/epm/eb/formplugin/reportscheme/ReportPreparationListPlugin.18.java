package kd.epm.eb.formplugin.reportscheme;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormDataModel;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.OpenReportParamHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/*
 * 编制类报表列表插件
 * 处理报表填报内容展示
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,
        TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener,
        ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener,
        EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    @Override
    public void examineRemark(String number, String reportId) {
        // Without a report plugin and its spread manager there is no sheet to mark, so nothing is
        // queried or changed.
        if (getReportProcessPlugin() == null || getReportProcessPlugin().getSpreadManager() == null) {
            return;
        }
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance()
                .queryCheckReportByReportProcessV1(getCurrentReportProcessId());
        // On a null or empty result the existing remark column and cell colours are left as they
        // are.
        if (examineCheckReportV1List != null && !examineCheckReportV1List.isEmpty()) {
            // A non-blank number keeps only that examine's results. The report id narrows them
            // further only inside this branch, so a report id given with a blank number is
            // ignored.
            if (StringUtils.isNotBlank(number)) {
                examineCheckReportV1List = examineCheckReportV1List.stream()
                        .filter(x -> x.getExamineNumber().equals(number)).collect(Collectors.toList());
                Long reportLongId = IDUtils.toLong(reportId);
                // An id that is null or empty after conversion skips the report filter and keeps
                // every result for the number.
                if (IDUtils.isNotEmptyLong(reportLongId)) {
                    examineCheckReportV1List = examineCheckReportV1List.stream()
                            .filter(x -> IDUtils.equals(reportLongId, Long.valueOf(x.getId()))).collect(Collectors.toList());
                }
            }
            Set<String> examineNumbers = examineCheckReportV1List.stream().map(x -> x.getExamineNumber()).collect(Collectors.toSet());
            Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());
            // The previous remark column is removed before recolouring, so marks from an earlier
            // check do not stay next to the new ones.
            getReportProcessPlugin().removeRemarkCol();
            getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
        }
    }

    @Override
    public void versionConstrastRemark(Object versionConstrastDto) {
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);
    }

    private String getSortInfoKey() {
        // The sort info key is kept per report process so that each open report keeps its own
        // sort.
        return "sortInfo" + getCurrentReportProcessId();
    }

    protected CommitCommandBGMReport getCommitPlugin(String key) {
        return new CommitCommandBGMReport(key);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The exit buttons are excluded from the admin-mode check so the page can always be left.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("exit", "btn_exit"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Model switching and the tree panel toggle are excluded from the admin-mode click check.
        AdminModelUtil.checkAdminModeBeforeClick(evt, getModelId(), this.getView(), Sets.newHashSet("modelswitch", "treepanelswitchrpt"));
    }

    /*
    * 设置分割容器中面板的折叠状态
    * */
    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = (SplitContainer) this.getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
        return ApproveUtils.getInstance().isFromAuditPage(this.getView());
    }

    private boolean isFromHasDealPage() {
        return ApproveUtils.getInstance().isFromHasDealPage(this.getView());
    }

    private void setParentPageItemVisible(boolean visible) {
        if (isApproveBill()) {
            IFormView parentView = this.getView().getParentView();
            parentView.setVisible(visible, new String[]{"flexpanelap"});
            Set<String> visibleKeys = new HashSet<>(16);
            Set<String> inVisibleKeys = new HashSet<>(16);
            //已办审批页面控制
            if (isFromHasDealPage()) {
                inVisibleKeys.add("btn_cancel");
                inVisibleKeys.add("btn_submit");
            }
            //审核页面控制
            if (isFromAuditPage()) {
                inVisibleKeys.add("btn_cancel");
                // The bill status is read with 0 as the first argument and the approve bill id as
                // the second, and only the REJECT status re-enables submit.
                if (ApproveBillStatus.REJECT.getNumber().equals(BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId()))) {
                    visibleKeys.add("btn_submit");
                } else {
                    inVisibleKeys.add("btn_submit");
                }
            }
            //默认需要设置的部分
            if (inVisibleKeys.size() != 0) parentView.setVisible(!visible, inVisibleKeys.toArray(new String[0]));
            if (visibleKeys.size() != 0) parentView.setVisible(visible, visibleKeys.toArray(new String[0]));
            // The parent is a separate page, so its visibility changes only reach the client when
            // sent explicitly.
            this.getView().sendFormAction(parentView);
            setCollapsible("splitcontainerap1", "splitpanelap2", visible);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
                refreshReportList();
                break;
            case "open":
                //打开选中的报表
                openSelectRpt(args);
                break;
            case "export":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
                break;
            case "reject":
                final IFormView reject_parentView = this.getView().getParentView();
                // Bill-level reject is opened on the parent page, so it does nothing without one.
                // Report-level reject below opens on this view instead.
                if (reject_parentView == null) return;
                Map<Long, Long> reject_selectedReportProcessIdMap = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());
                ApproveOptimization.getInstance().openRejectPage(reject_parentView, new ApproveBillEditPlugin().getPluginName(),
                        ApproveOptimization.getInstance().getApproveId(this.getView()), getModelId(), reject_selectedReportProcessIdMap.keySet());
                this.getView().sendFormAction(reject_parentView);
                break;
            case "rejectonreport":
                final Map<Long, Long> rejectonreport_selectedReportProcessIdMap = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());
                ApproveOptimization.getInstance().openSingleRejectPage(this.getView(), this.getPluginName(),
                        ApproveOptimization.getInstance().getApproveId(this.getView()), getModelId(), rejectonreport_selectedReportProcessIdMap.keySet());
                break;
            default:
                break;
        }
    }

    //打开所有报表
    private void openAllRpt() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("billlist_entity");
        entryGrid.clearEntryState();
        List<Integer> selectRows = new ArrayList<>(16);
        int rowCount = getModel().getEntryRowCount("billlist_entity");
        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());
        if (fromCentralList) {
            Map<String, List<Long>> processBillMap = CentralOptimization.getInstance().getProcessBillMap(getView());
            // From the central list only rows whose process id appears as a key in the
            // process-bill map are selected. Otherwise every row is selected.
            for (int i = 0; i < rowCount; i++) {
                Long processId = ConvertUtils.toLong(getEntryValue("process", "id", i));
                // The map keys are strings, so the Long id is converted before the lookup. A null
                // id becomes "null" and does not match.
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
        } else {
            for (int i = 0; i < rowCount; i++) {
                selectRows.add(i);
            }
        }
        // The row selection is changed before the batch open runs, because the open acts on the
        // selected rows.
        entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
        openSelectRpt();
    }

    //打开中央选择的单据
    private void openSelectRpt(AfterDoOperationEventArgs args) {
        Donothing operate = (Donothing) args.getSource();
        OperateOption option = operate.getOption();
        String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");
        // With an empty parameter the selection is not reset, and the rows already selected are
        // opened.
        if (StringUtils.isNotEmpty(params)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("billlist_entity");
            entryGrid.clearEntryState();
            List<Integer> selectRows = new ArrayList<>(16);
            // The JSON parameter deserialises with string keys, matching the lookup by
            // String.valueOf below.
            Map<String, List<Long>> processBillMap = (Map) SerializationUtils.fromJsonString(params, HashMap.class);
            DynamicObjectCollection entity = getModel().getEntryEntity("billlist_entity");
            for (int i = 0; i < entity.size(); i++) {
                DynamicObject row = entity.get(i);
                Long processId = row.getLong("process.id");
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
            entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
            // The raw map is kept in the page cache under PROCESS_BILL_MAP so later steps on this
            // page can read which bills were chosen.
            this.getPageCache().put(CentralOptimization.PROCESS_BILL_MAP, params);
        }
        openSelectRpt();
    }

    //打开选择的报表
    private void openSelectRpt() {
        IFormView view = this.getView();
        Tab leftTab = (Tab) view.getControl("reporttab");
        leftTab.addTabSelectListener(this);
        // A synthetic click on btn_batchopen reuses the batch-open handling instead of duplicating
        // it.
        ItemClickEvent event = new ItemClickEvent(this, "btn_batchopen", null);
        itemClick(event);
    }

    private List<Long> getAllProcessIds() {
        List<Long> processIds = new ArrayList<>(16);
        DynamicObjectCollection entity = getModel().getEntryEntity("billlist_entity");
        if (entity == null) {
            return processIds;
        }
        entity.forEach(e -> {
            Object fieldValue = e.get("process");
            // The process field may hold the referenced object or a bare id, and both end up as a
            // Long.
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject) fieldValue).getLong("id");
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        });
        return processIds;
    }

    private void invokeParentOperation(String operateKey) {
        getRptPluginCommonLogic().invokeParentOperation(operateKey);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getRptPluginCommonLogic().initStatusTabs();
        hideNoBgmdItem();
    }

    //只有填报中才显示的按钮
    @Override
    public Set<String> getOnlyBgmd() {
        Set<String> items = new HashSet<>();
        items.add("btn_exportvc");
        items.add("btn_versionconstrast");
        return items;
    }

    /**
     * 提交后刷新状态，并展示提交结果
     */
    @Override
    public void afterCommitRpt(Object returnData) {
        if (returnData != null) {
            RptSubmitResult returnDataMap = (RptSubmitResult) SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            String submitType = returnDataMap.getSubmitType();

            // Only a plain "commit" refreshes the selected tab's status. Any other submit type
            // goes through the workflow status refresh.
            if (!"commit".equals(submitType)) {
                workFlowStatusChanged();
            } else {
                handleStatusChange();
            }

            // A missing operation result is treated as a full success. Otherwise the detailed
            // result is shown.
            if (operationResultStr == null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin"));
            } else {
                OperationResult operationResult = (OperationResult) SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                this.getView().showOperationResult(operationResult);
            }
            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            // A passive-commit message is shown in addition to the success notice or result.
            if (StringUtils.isNotEmpty(passiveCommitMsg)) {
                this.getView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }
        }
    }

    private static final Set<String> MUTEX_REPORT_STATUS;

    static {
        // These are the report states that take the mutex lock when opened.
        MUTEX_REPORT_STATUS = Sets.newHashSet(
                BgTaskStateEnum.UNPREPARED.getNumber(),
                BgTaskStateEnum.UNSTARTED.getNumber(),
                BgTaskStateEnum.TEMPSAVE.getNumber(),
                BgTaskStateEnum.INCOMPLETE.getNumber()
        );
    }

    @Override
    public boolean isNeedMutexLock() {
        // Model configuration can turn locking off regardless of report status.
        if (!needMutexLockFromConfig(getModelId())) {
            return false;
        }

        //未准备、未开始、暂存、未完整状态的报表加互斥锁
        if (!"false".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("isNeedMutexLock"))
                && MUTEX_REPORT_STATUS.contains(getPageCache().get("current_report_status"))) {
            return true;
        }

        return false;
    }

    private boolean isReadonly() {
        return "1".equals(this.getPageCache().get("isreadonly"));
    }

    private boolean isRptReadonly() {
        String rptReadOnly = this.getPageCache().get("rptreadonly");
        // An empty cache entry is worked out from the template each call and is not written back.
        // A null template means not read-only.
        if (kd.bos.util.StringUtils.isEmpty(rptReadOnly)) {
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                rptReadOnly = "0";
            } else {
                // A template that is already read-only as a whole is never reported as
                // rpt-read-only.
                boolean isRptReadOnly = !templateDynamicObj.getBoolean("isreadonly") && templateDynamicObj.getBoolean("rptreadonly");
                rptReadOnly = isRptReadOnly ? "1" : "0";
            }
        }
        return "1".equals(rptReadOnly);
    }

    private boolean isFromEntryParam(EventObject e) {
        Object entryParamObj = ((FormDataModel) e.getSource()).getContextVariable("CUSTOM_PARAM");
        if (entryParamObj instanceof JSONObject) {
            JSONObject entryParam = (JSONObject) entryParamObj;
            // All three of model, schemeAssignId and entity must be present to open from entry
            // parameters.
            return entryParam.containsKey("model") && entryParam.containsKey("schemeAssignId") && entryParam.containsKey("entity");
        }
        return false;
    }

    private void openByEntryParam(EventObject e) {
        Object entryParamObj = ((FormDataModel) e.getSource()).getContextVariable("CUSTOM_PARAM");
        if (!(entryParamObj instanceof JSONObject)) {
            return;
        }
        JSONObject entryParam = (JSONObject) entryParamObj;
        Pair<Long, Long> pair = OpenReportParamHelper.checkModelParam(entryParam);
        Long modelId = pair.getLeft();
        Long schemeAssignId = pair.getRight();
        // The model id from the parameters is cached and the model panel switch is hidden, so the
        // page stays bound to that model.
        getPageCache().put("modelid", modelId + "");
        this.getView().setVisible(false, new String[]{"treepanelswitchrpt"});
        initModel();
        refreshBySchemeAssign(schemeAssignId);

        // 组织参数校验
        long orgViewId = IDUtils.toLong(getOrgViewId());
        // The entity check uses the org view of the model just initialised, so it must run after
        // initModel and refreshBySchemeAssign.
        Member entityMem = OpenReportParamHelper.checkEntityParam(modelId, orgViewId, entryParam);
        Long periodId = getPeriodId();
        Long dataTypeId = getDataTypeId();
        Long versionId = getVersionId();
        Set<Long> filterTemplateIds = OpenReportParamHelper.checkTemplateParam(modelId, entryParam);
        Set<Long> filterEntityIds = Sets.newHashSet(entityMem.getId());

        Map<Long, Set<Map<String, Object>>> TempEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(getSchemeId());
        // A scheme with no template-entity range has nothing to show, so opening stops with an
        // error.
        if (null == TempEntityRangeMap) {
            throw new KDBizException(ResManager.loadKDString("下达方案所属的编制方案没有可展示的报表。", "ReportPreparationListPlugin_64", "epm-eb-formplugin"));
        }
        // 查询权限范围内的报表流程
        List<Long> reportProcessIds = queryReportProcessByThreadPool(0, 1000, modelId, periodId, versionId, dataTypeId, filterEntityIds, filterTemplateIds, null, TempEntityRangeMap, true);
        // No process within the entity, template and permission filters also aborts the open with
        // an error, so batchOpenReports is never given an empty list.
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            throw new KDBizException(ResManager.loadKDString("没有可打开的报表，请检查模板参数与编制方案和用户数据权限是否有交集。", "ReportPreparationListPlugin_68", "epm-eb-formplugin"));
        }
        // current_taskp records the scheme id of the reports being opened.
        getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
        getRptPluginCommonLogic().batchOpenReports(reportProcessIds, orgViewId);
    }

    /**
     * 处理保存任务的回调
     */
    private void handleSaveTaskCallBack(ClosedCallBackEvent event) {
        // The task result is handled before the report-level refresh that follows.
        ViewPluginTaskHelper.callBack(event.getReturnData(), this.getView());
        saveReportCallBack();
    }

    private void saveReportCallBack() {
        // In an approve bill, saving clears the audit id of the current report. Otherwise edit
        // rights come from the process reject status.
        if (getRptPluginCommonLogic().isApproveBill()) {
            getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
        } else {
            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getCurrentReportProcessId());

            if (processRejectStatus.getCanEdit() && CommonUtils.approveAdjust(getModelId())) {
                // Save is re-enabled only when the process may be edited but not adjusted, and
                // only when the model allows approve adjustment. Attachments are re-enabled
                // whenever editing is allowed.
                if (!processRejectStatus.getCanAdjust()) {
                    this.getView().setEnable(true, new String[]{"save"});
                    this.getView().setVisible(true, new String[]{"save"});
                }
                this.getView().setEnable(true, new String[]{"btn_attachement"});

            }
        }
        ApproveUtils.getInstance().updateRejectOpinionStatus(getCurrentReportProcessId(), getApproveBillId());
        //中央调整，自动保存后，重新展示报表上的调整痕迹
        if (this.getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
            List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils
                    .deSerializeFromBase64(this.getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
            if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles); // 设置样式
            }
        }
    }

    private void handleStatusChange() {
        TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        // With no selected tab there is nothing to refresh.
        if (tabInfo != null) {
            getRptPluginCommonLogic().updateReportTabStatus();
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            Long reportProcessId = IDUtils.toLong(getPageCache().get("current_report_id"));
            ApproveBillExistInfo existApproveBillInfo = BgTaskExecuteHelper.getExistApproveBillInfo(reportProcessId, approveBillInfo);
            getRptPluginCommonLogic().workFlowStatusChangedRpt_new(existApproveBillInfo);
            // The spread style is refreshed last, after the tab status and workflow state have
            // been updated.
            getReportProcessPlugin().refreshSpreadStyle();
        }
    }
}
