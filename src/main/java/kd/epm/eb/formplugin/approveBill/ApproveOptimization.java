/*
 * Serves the budget approval form plugins as one shared helper for report approval work. Batch
 * cancel, approve and un-audit each follow the same path: read the selected grid or list rows,
 * sort them into local-approval and workflow bills, check status, submitter, pending tasks and
 * parent-organization state, then either show one combined tip or open a modal confirmation page.
 * That page's close callback carries one of the public key constants back to the calling plugin.
 * The plugin then hands the returned data to the matching execute method, such as batchCancelBills
 * or batchUnAuditBills. Other methods open opinion, flow chart, reject, batch-fill, download and
 * export pages, resubmit rejected reports and set workflow button visibility from page-cache
 * flags.
 */
package kd.epm.eb.formplugin.approveBill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.ApproveOpinionServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approveBill.ViewFlowChartHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.business.report.reportupdate.ReportUpdateRequest;
import kd.epm.eb.business.report.reportupdate.ReportUpdateServiceHelper;
import kd.epm.eb.common.approveBill.ApproveOpinionNew;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.enums.ApproveDecisionEnum;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.OperateKeyEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.PlatUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 *     提升审批性能优化类
 * </p>
 *
 */
public class ApproveOptimization implements BgTaskExecuteConstant {
    /**
     * The class declares only static final fields and keeps no per-call state, so every caller
     * works through this one eagerly created instance.
     */
    private static final ApproveOptimization instance = new ApproveOptimization();
    /**
     * Action ids attached to the close callbacks of the pages opened here. The calling plugin
     * compares the callback's action id with these to route the returned data. CANCEL goes with
     * showCancelConfirmPage, APPROVE with showApproveConfirmPage, APPROVE_TIP with
     * showApproveTipPage, UN_AUDIT with the confirm box in showUnApproveConfirmPage, and REJECT
     * with both reject pages.
     */
    public static final String CANCEL_CLOSE_KEY = "btn_batchcancel";
    public static final String APPROVE_CLOSE_KEY = "btn_batchapprove";
    public static final String APPROVE_CLOSE_KEY_TIP = "btn_batchapprove_tip";
    public static final String UN_AUDIT_CLOSE_KEY = "btn_batchunapprove";
    public static final String REJECT_CLOSE_KEY = "btn_reject";

    public static ApproveOptimization getInstance(){
        return instance;
    }

    /**
     * 上级组织是否已提交审批
     * @param view 当前页面
     * @param templateId 当前页面对应的模板
     * @param modelId 模型ID
     * @return 是否存在
     */
    public boolean isParentEntityInApprove(IFormView view, Long templateId, Long modelId) {
        // Every early return here yields false, so a missing view, a missing page cache or a
        // central bill page is reported as "no parent in approval" rather than as a block.
        if (view == null) {
            return false;
        }
        IPageCache pageCache = view.getPageCache();
        if (pageCache == null) {
            return false;
        }
        // 判断打开的单据是否为集中处理的单据
        if (ApproveBillHelper.hasCentralBill(view)) {
            return false;
        }

        // 获取上一次记录的预算维度信息
        String org = pageCache.get("current_org");
        String period = pageCache.get("CURRENT_PERIOD");
        String version = pageCache.get("CURRENT_VERSION");
        String dataType = pageCache.get("CURRENT_DATATYPE");
        String viewId = pageCache.get("current_entity_view_id");
        Long view_id = ConvertUtils.toLong(viewId);

        // 未选择过组织维度
        Map<String, Long> dimMembers;
        // Fallback order for each dimension: first the last F7 selection, then the cached org for
        // the entity, then the task list row for year, version and data type. A value already in
        // the map is never overwritten.
        if (StringUtils.isEmpty(period)
                || StringUtils.isEmpty(org)
                || StringUtils.isEmpty(version)
                || StringUtils.isEmpty(dataType)) {
            // 获取用户上一次在预算全局维度工具中选择的值
            dimMembers = getUserSelectF7FromCache(pageCache);
            if (!dimMembers.containsKey(SysDimensionEnum.Entity.getNumber())) {
                // Only used when no "lastselect_" entry exists for the entity dimension. The org
                // string may be empty at this point, and it is passed to IDUtils.toLong as it is.
                dimMembers.put(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(org));
            }

            // 兼容无预算维度的组件
            if (!dimMembers.containsKey(SysDimensionEnum.DataType.getNumber())
                || !dimMembers.containsKey(SysDimensionEnum.Version.getNumber())
                || !dimMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                // 上级组织所在周期版本数据账套为当前页面的周期版本数据账套
                Long taskPk = ConvertUtils.toLong(pageCache.get("current_taskp"));
                DynamicObject taskP = QueryServiceHelper.queryOne("eb_tasklist",
                    "year, version, datatype", new QFilter[] {new QFilter("id", QCP.equals, taskPk)});
                if (taskP == null) {
                    return false;
                }
                if (!dimMembers.containsKey(SysDimensionEnum.DataType.getNumber())) {
                    dimMembers.put(SysDimensionEnum.DataType.getNumber(), taskP.getLong("datatype"));
                }
                if (!dimMembers.containsKey(SysDimensionEnum.Version.getNumber())) {
                    dimMembers.put(SysDimensionEnum.Version.getNumber(), taskP.getLong("version"));
                }
                if (!dimMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getLong("year"));
                }
            }
        } else {
            // All four strings are non-empty here, but Long.parseLong still throws
            // NumberFormatException if any cached value is not a plain number.
            dimMembers = new HashMap<>(16);
            dimMembers.put(SysDimensionEnum.Entity.getNumber(), Long.parseLong(org));
            dimMembers.put(SysDimensionEnum.BudgetPeriod.getNumber(), Long.parseLong(period));
            dimMembers.put(SysDimensionEnum.Version.getNumber(), Long.parseLong(version));
            dimMembers.put(SysDimensionEnum.DataType.getNumber(), Long.parseLong(dataType));
        }

        // The check runs for this one template under the cached entity view. A non-null bill
        // number means a parent-organization bill already covers these members.
        String billNo = ApproveUtils.getInstance().isParentEntityInApprove(dimMembers, Collections.singletonList(templateId), modelId,view_id);
        return billNo != null;
    }

    // 获取用户在F7中用户上一次选择的维度成员
    private Map<String, Long> getUserSelectF7FromCache(IPageCache pageCache) {
        // 基于当前的缓存信息反推用户上一次的f7选择
        Map<String, Long> f7KeyValues = new HashMap<>(16);
        // Rebuilds the dimension-to-member map from page-cache entries named
        // "lastselect_<dimension number>". For example, an entry "lastselect_X" with value "42"
        // becomes X → 42. Null values are skipped, and a non-numeric value makes Long.valueOf
        // throw.
        for (Entry<String, String> e : pageCache.getAll().entrySet()) {
            if (e.getKey().startsWith("lastselect_") && e.getValue() != null) {
                String dimNumber = e.getKey().substring("lastselect_".length());
                f7KeyValues.put(dimNumber, Long.valueOf(e.getValue()));
            }
        }
        return f7KeyValues;
    }

    /**
     * 查看报表审核意见
     * @param view context
     * @param entryKey 分录控件
     * @param pluginName 页面plugin
     */
    public void viewApproveOpinion(IFormView view, Long modelId, String entryKey, String pluginName) {
        // A null id means getSelectReportId has already shown the user why, so the method just
        // stops.
        Long selectReport = getSelectReportId(view, entryKey);
        if (selectReport == null) {
            return;
        }

        viewApproveOpinion(view, selectReport, modelId, pluginName);
    }

    /**
     * 查看报表审核意见
     * @param view context
     * @param reportProcessId 报表实例ID
     * @param pluginName 阅览页面plugin
     */
    public void viewApproveOpinion(IFormView view, Long reportProcessId, Long modelId, String pluginName) {
        // Passes 0 as the approve bill id, meaning no specific bill. The opinion list then works
        // from the report instance alone.
        viewApproveOpinion(view, reportProcessId, 0L,modelId, pluginName);
    }

    /**
     * 查看报表审核意见
     * @param view context
     * @param reportProcessId 报表实例ID
     * @param pluginName 阅览页面plugin
     */
    public void viewApproveOpinion(IFormView view, Long reportProcessId,Long approveBillId, Long modelId, String pluginName) {
        // Uses the calling view's own form id as the check form id, so the opinion list knows
        // which page opened it.
        viewApproveOpinion(view, reportProcessId, approveBillId,modelId, pluginName, view.getFormShowParameter().getFormId());
    }

    /**
     * 查看报表审核意见
     * @param view context
     * @param reportProcessId 报表实例ID
     * @param pluginName 阅览页面plugin
     */
    public void viewApproveOpinion(IFormView view, Long reportProcessId,Long approveBillId, Long modelId, String pluginName, String formId) {
        // The opinion list is opened as a modal. It receives the report instance, bill, model and
        // plugin name as custom parameters. checkFormId is set only when a non-empty form id is
        // given.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopinion_list");
        formShowParameter.setCustomParam("processId", reportProcessId);
        formShowParameter.setCustomParam("approveBillId", approveBillId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.setCustomParam("pluginName", pluginName);
        if (StringUtils.isNotEmpty(formId)){
            formShowParameter.setCustomParam("checkFormId", formId);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(formShowParameter);
    }

    /**
     * 选中一份报表，返回实例ID
     * @param view 当前页面
     * @param entryKey 分录控件标识
     * @return 实例ID
     */
    public Long getSelectReportId(IFormView view, String entryKey) {
        // Exactly one selected row is allowed. Zero rows and several rows each show a different
        // tip and return null. The row must also carry a non-empty process.id.
        EntryGrid control = (EntryGrid)view.getControl(entryKey);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0){
            view.showTipNotification(ResManager.loadKDString("请选择需要操作的数据",
                    "ApproveOptimization_0","epm-eb-formplugin"));
            return null;
        }
        if (selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("不能同时查看多个报表审核意见。",
                "ApproveOptimization_1","epm-eb-formplugin"));
            return null;
        }

        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryKey, selectRows[0]);
        long reportProcessId = entryRowEntity.getLong("process.id");
        if (IDUtils.isEmptyLong(reportProcessId)){
            view.showTipNotification(ResManager.loadKDString("获取报表实例失败",
                "ApproveOptimization_2","epm-eb-formplugin"));
            return null;
        }
        return reportProcessId;
    }

    /**
     * 查看选中报表的流程图
     * @param view context
     * @param entryKey 分录控件
     * @param processFiledKey 实例字段key
     */
    public void viewRptFlowChart(IFormView view, String entryKey, String processFiledKey) {
        EntryGrid control = (EntryGrid)view.getControl(entryKey);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0){
            view.showTipNotification(ResManager.loadKDString("请选择需要操作的数据。",
                "ApproveOptimization_3","epm-eb-formplugin"));
            return;
        }

        // A set is used, so several rows pointing at the same report instance count once.
        Set<Long> reportProcessIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryKey, selectRow);
            long reportProcessId = entryRowEntity.getLong(processFiledKey);
            reportProcessIds.add(reportProcessId);
        }

        ApproveOptimization.getInstance().viewRptFlowChart(view, reportProcessIds);
    }

    /**
     * 查看报表的流程图
     */
    public void viewRptFlowChart(IFormView view,Set<Long> reportProcessIds) {
        if (CollectionUtils.isEmpty(reportProcessIds)) {
            return;
        }

        // 查找报表关联的审核单据
        Set<Long> approveBillIds = new LinkedHashSet<>(16);
        // Flattens the report-to-bill map into one ordered set of bill ids. The LinkedHashSet
        // keeps the first bill the helper returned at the front, and that bill is the one shown
        // below.
        Map<Long, Set<Long>> reportBillMap = ViewFlowChartHelper.getReportRelBillMap(reportProcessIds);
        if (!reportBillMap.isEmpty()) {
            reportBillMap.values().forEach(approveBillIds::addAll);
        }

        // There are three outcomes. With no bills, the user is told the report is not in a flow.
        // With several bills across several reports, a tip is shown. Otherwise the first bill's
        // chart opens. For example, reports 1 and 2 both linked to bill 9 give {9}, so bill 9 is
        // shown. One report linked to bills 9 and 10 also passes, because reportBillMap has size
        // 1.
        if (approveBillIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "BgTaskExecutePlugin_viewflow_2",
                    "epm-eb-formplugin", new Object[0]));
        } else if (approveBillIds.size() > 1 && reportBillMap.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("不能同时查询多张单据的流程。", "ReportPreparationListPlugin_48",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            WorkflowServiceHelper.viewFlowchart(view.getPageId(), approveBillIds.iterator().next());
        }
    }

    /**
     * Resolves the one approve bill shared by all selected rows. A row without approvebill.id
     * falls back to the first Normal bill linked to its report, and rows that resolve to 0 are
     * ignored. For example, rows resolving to 0, 5, 5 return 5, while 5 and 7 show the caller's
     * tip and return null. If no row resolves, the result is 0, not null.
     */
    public Long getSelectedApproveBill(IFormView view, String tip){
        EntryGrid control = (EntryGrid)view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0){
            view.showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "ApproveOptimization_3","epm-eb-formplugin"));
            return null;
        }
        long approveBillId = 0;
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long billId = entryRowEntity.getLong("approvebill.id");
            if (billId == 0) {
                long reportProcessId = entryRowEntity.getLong("process.id");
                Set<Long> approveIds = ApproveBillServiceHelper.getReportBillMap(reportProcessId, CentralBillType.Normal);
                if (CollectionUtils.isNotEmpty(approveIds)) {
                    billId = approveIds.iterator().next();
                }
            }

            if (approveBillId == 0) {
                approveBillId = billId;
            } else {
                if (billId != 0 && billId != approveBillId) {
                    view.showTipNotification(tip);
                    return null;
                }
            }
        }
        return approveBillId;
    }

    /**
     * 批量撤销
     * @param view 当目前页面
     * @param pluginName 页面pluginName
     */
    public void batchCancel(IFormView view, String pluginName) {
        // Each check below either collects names for one combined tip or returns at once. The
        // confirmation page opens only when every check passes.
        EntryGrid control = (EntryGrid)view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择撤销数据",
                "ApproveOptimization_4","epm-eb-formplugin"));
            return;
        }

        List<String> statusNotMatch = new ArrayList<>(16);
        // 报表实例对应的报表名称，用于校验提交人
        Map<Long,List<String>> checkSubmitUserMap = new HashMap<>(16);
        List<String> submitUserNotMatch = new ArrayList<>(16);
        // 待撤销的审核单据（本地审核时为报表ID）
        List<Long> relateApproveBills = new ArrayList<>(16);
        // 审核单据的id
        List<Long> checkApproveBills = new ArrayList<>(16);

        boolean containLocalApprove = false;

        // 存储报表ID
        Set<Long> processIds = new HashSet<>(16);

        List<DynamicObject> rows = new ArrayList<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        // The bill ids are collected first so that the audit type of every bill can be fetched in
        // one queryRelBillInfo call, not once per row.
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long approveBill = entryRowEntity.getLong("approvebill.id");
            approveBillIds.add(approveBill);
            rows.add(entryRowEntity);
        }

        Map<Long,String> auditTypeMap  = new HashMap<>(16);
        // auditTypeMap is passed in empty and read afterwards per bill id. The single records map
        // is handed to every notInWorkFlow call in the loop.
        ApproveUtils.getInstance().queryRelBillInfo(approveBillIds, auditTypeMap);
        Map<String, List<IApprovalRecordGroup>> records = new HashMap<>(16);
        Map<Long,String> reportNameMaps = new HashMap<>(rows.size());
        for (DynamicObject entryRowEntity : rows) {
            String reportName = entryRowEntity.getString("reportname");
            // Keyed by bill id, so when several rows share one bill the last row's report name is
            // kept. The map is only used to name bills in the adjustment-record failure message.
            reportNameMaps.put(entryRowEntity.getLong("approvebill.id"),reportName);
            String status = entryRowEntity.getString("status");

            // Compares the row's display status with the UNDERWAY name. Non-matching rows are
            // listed once by report name and take no further part in the checks.
            if (!BgTaskStateEnum.UNDERWAY.getName().equals(status)) {
                if (!statusNotMatch.contains(reportName)){
                    statusNotMatch.add(reportName);
                }
                continue;
            }

            // 校验提交人是否是当前用户
            long processId = entryRowEntity.getLong("process.id");
            processIds.add(processId);
            // Groups report names by process id, so a single submitter mismatch later flags every
            // selected report of that process.
            List<String> reportNames = checkSubmitUserMap.computeIfAbsent(processId, k -> new ArrayList<>(16));
            reportNames.add(reportName);

            long approveBill = entryRowEntity.getLong("approvebill.id");
            // Local-approval rows add their report process id and workflow rows add their bill id.
            // The resulting list can therefore hold both kinds, and containLocalApprove goes with
            // it to the confirmation page.
            if (ApproveUtils.getInstance().notInWorkFlow(approveBill, auditTypeMap.get(approveBill), records)) {
                containLocalApprove = true;
                relateApproveBills.add(processId);
            } else {
                relateApproveBills.add(approveBill);
            }
            checkApproveBills.add(approveBill);
        }

        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        long userId = UserUtils.getUserId();
        // One query over all accepted processes does two jobs. It flags report names whose stored
        // submitter is not the current user, and it builds the process-to-entity and
        // bill-to-process maps used in the parent-organization check. If one bill has several
        // processes, the last process read wins.
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, submituser, entity, approvebill",
                new QFilter[] {new QFilter("id", QCP.in, processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            List<String> reportNames = checkSubmitUserMap.get(processId);
            if (userId != process.getLong("submituser")
                && reportNames != null && reportNames.size() != 0){
                for (String reportName : reportNames){
                    if (!submitUserNotMatch.contains(reportName)){
                        submitUserNotMatch.add(reportName);
                    }
                }
            }
            processEntityMap.put(processId, process.getLong("entity"));
            processBillMap.put(process.getLong("approvebill"), processId);
        }

        List<String> errMessages = new ArrayList<>(16);
        // Report names are joined with "、", and separate messages with ";", so every problem
        // appears in one notification.
        String statusErrMessage = String.join("、",statusNotMatch);
        if (StringUtils.isNotEmpty(statusErrMessage)){
            errMessages.add(ResManager.loadKDString("报表%s不是已提交状态，不允许撤销",
                    "ApproveOptimization_5","epm-eb-formplugin",statusErrMessage));
        }
        String submitUserErrMessage = String.join("、",submitUserNotMatch);
        if (StringUtils.isNotEmpty(submitUserErrMessage)){
            // A submitter mismatch blocks the cancel only when the model read from the "model"
            // field is not among the models the current user manages.
            Long modelId = ((DynamicObject)view.getModel().getValue("model")).getLong("id");
            // 判断当前操作的用户是否为该模型的模型管理员
            boolean isModelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
            // 非模型系统管理员只允许撤销本人发起的报表
            if (!isModelManage) {
                errMessages.add(ResManager.loadKDString("非体系管理员只允许撤销本人提交的报表：%s",
                        "ApproveOptimization_6","epm-eb-formplugin",submitUserErrMessage));
            }
        }
        String errMessage = String.join(";",errMessages);
        if (StringUtils.isNotEmpty(errMessage)){
            view.showTipNotification(errMessage);
            return;
        }

        boolean existApproveBill = false;
        List<String> unValidates = new ArrayList<>(16);
        // Only bills still in SUBMIT or AUDIT status are checked. existApproveBill records whether
        // any selected bill is still live.
        QFilter qFilter = new QFilter("id", QCP.in, checkApproveBills);
        qFilter.and("billstatus", QCP.in, Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(),
            ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
            "id, billno, eborgid", new QFilter[] {qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;
            long id = approveBill.getLong("id");
            Long processId = processBillMap.get(id);
            if (processId == null || processId == 0) {
                continue;
            }
            Long entity = processEntityMap.get(processId);
            if (entity == null || entity == 0) {
                continue;
            }
            long orgId = approveBill.getLong("eborgid");
            String billNo = approveBill.getString("billno");
            // A bill whose eborgid differs from its report's entity is listed once by bill number.
            // The message reports that case as the parent organization having already submitted.
            if (orgId != entity){
                if (!unValidates.contains(billNo)){
                    unValidates.add(billNo);
                }
            }
        }
        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)){
            view.showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s", "ApproveOptimization_7","epm-eb-formplugin", validateMessage));
            return;
        }

        // With no live bill left, the cancel can continue only for local approval, and only if at
        // least one listed id still exists as a report process. Workflow-only selections stop
        // here.
        if (!existApproveBill){
            if (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{new QFilter("id", QCP.in, relateApproveBills)})){
                view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                    "ApproveOptimization_8","epm-eb-formplugin"));
                return;
            }
        }

        Long modelId = ((DynamicObject)view.getModel().getValue("model")).getLong("id");

        // When the model does not allow cancelling after approval adjustment, any selected bill
        // with adjustment records blocks the whole cancel. The tip numbers the reports, for
        // example "1.A；2.B。".
        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
        if(!adjustParam.isCanunsubmit()){
            Set<Long> hasAdjs = AdjustRecordHelper.hasAdjustRecords(modelId,approveBillIds);

            if(!hasAdjs.isEmpty()){
                StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("以下报表已被审批调整，撤销失败。", "CommitCancel_03", "epm-eb-formplugin"));
                int index =1;
                for(Long failAproveId :hasAdjs){
                    if(index !=1){
                        stringBuilder.append("；");
                    }
                    stringBuilder.append(String.format("%s.%s",index++,reportNameMaps.get(failAproveId)));
                }
                stringBuilder.append("。");
                view.showTipNotification(stringBuilder.toString());
                return;
            }
        }

        // Nothing has changed yet. The actual cancel runs in batchCancelBills, once the
        // confirmation page closes with CANCEL_CLOSE_KEY.
        showCancelConfirmPage(view, relateApproveBills, pluginName, containLocalApprove);
    }

    /**
     * The list and flag are passed as JSON and a string. batchCancelBills reads them back from the
     * page's return data under the same key names.
     */
    private void showCancelConfirmPage(IFormView view, List<Long> relateApproveBills, String pluginName, boolean containLocalApprove) {
        IDataModel model = view.getModel();
        Long modelId = ((DynamicObject)model.getValue("model")).getLong("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batchcancelconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(relateApproveBills));
        customMap.put("containLocalApprove", String.valueOf(containLocalApprove));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, CANCEL_CLOSE_KEY));
        view.showForm(formShowParameter);
    }

    /**
     * Expects the JSON text returned by the cancel confirmation page, carrying
     * "containLocalApprove" and "relateApproveBills". A null or empty result cancels the whole
     * action without any message.
     */
    public void batchCancelBills(IFormView view, Object returnData, String pluginName){
        if (returnData == null) {
            return;
        }

        // 获取选项的参数
        Map<String, Object> retData = (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(), HashMap.class);
        if (retData == null || retData.size() == 0) {
            return;
        }

        boolean containLocalApprove = Convert.toBool(retData.get("containLocalApprove"), false);

        List<Long> relateApproveBills = (List<Long>) SerializationUtils.fromJsonString(retData.get("relateApproveBills").toString(), ArrayList.class);

        // 存储审核单据对应的错误信息
        Map<String, String> errMessages = new HashMap<>(16);

        // 存储审核单据对应的编号
        Map<Long, String> billInfoMap = new HashMap<>(16);

        // 需要撤销审核的审核单据
        List<Long> toCancelBills = new ArrayList<>(16);
        // Only ids that resolve to eb_approvebill rows go to the unsubmit01 operation. Their bill
        // numbers are used to label success and error messages.
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", "id, billno, eborgid, orgviewid",
                new QFilter[] {new QFilter("id", QCP.in, relateApproveBills)});
        for (DynamicObject approveBill : approveBills) {
            String billNo = approveBill.getString("billno");
            long approveBillId = approveBill.getLong("id");
            billInfoMap.put(approveBillId, billNo);
            toCancelBills.add(approveBillId);
        }

        // 成功信息
        Map<String, Set<String>> successInfos = new HashMap<>(16);
        Set<String> successInfo = new HashSet<>(16);

        OperateOption op = OperateOption.create();
        op.setVariableValue("currbizappid", "bgm");
        op.setVariableValue("fromreport", "fromreport");
        // 标记撤销审核重复操作提示
        Cache.get().set("cache_bill_revoke_" + UserUtils.getUserId(), "1", 30, TimeUnit.SECONDS);
        OperationResult operationResult = OperationServiceHelper.executeOperate("unsubmit01", "eb_approvebill", toCancelBills.toArray(), op);
        // On success the successful primary keys become bill numbers. On failure each error is
        // keyed by bill number. If the result has no per-bill errors but does have an overall
        // message, that message is given to every bill sent.
        if (operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            successPkIds.forEach(e -> successInfo.add(billInfoMap.get(ConvertUtils.toLong(e))));
        } else {
            // 获取撤销失败的错误信息
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                String billNo = billInfoMap.get(ConvertUtils.toLong(iOperateInfo.getPkValue()));
                errMessages.put(billNo, iOperateInfo.getMessage());
            }
            if (errMessages.size() == 0 && StringUtils.isNotEmpty(operationResult.getMessage())){
                for (Long toCancelBill : toCancelBills){
                    String billNo = billInfoMap.get(toCancelBill);
                    errMessages.put(billNo, operationResult.getMessage());
                }
            }
            Cache.get().remove("cache_bill_revoke_" + UserUtils.getUserId());
        }

        // In the local path the ids are report process ids. They are grouped by owning approve
        // bill, giving that bill's template ids, template names and processes, plus a
        // process-to-bill map used for saving opinions.
        if (containLocalApprove) {
            String fields = "id, template.name as tempName, template.id as tempId, model, approvebill, period, version, datatype, entity.number, entity.id,modifier.id";
            DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields, new QFilter[] {new QFilter("id", QCP.in, relateApproveBills)});
            Map<Long, List<Long>> tempIds = new HashMap<>(16);
            List<Long> approveBillIds = new ArrayList<>(16);
            Map<Long, List<String>> tempNameMap = new HashMap<>(16);
            Map<Long, List<Long>> approveProcessMap = new HashMap<>(16);
            Map<Long, Long> reportBillMap = new HashMap<>(processes.size());
            processes.forEach(e -> {
                long id = e.getLong("id");
                long approveBill1 = e.getLong("approvebill");
                tempIds.computeIfAbsent(approveBill1, k -> new ArrayList<>(16)).add(e.getLong("tempId"));
                approveBillIds.add(approveBill1);
                List<String> tempNames1 = tempNameMap.computeIfAbsent(approveBill1, k -> new ArrayList<>(16));
                tempNames1.add(e.getString("tempName"));
                List<Long> ref_processIds = approveProcessMap.computeIfAbsent(approveBill1, k1 -> new ArrayList<>(16));
                ref_processIds.add(id);
                reportBillMap.put(id, approveBill1);
            });
            Set<String> success_tmp = new HashSet<>(16);
            Set<Long> toUpdateProcessIds = new HashSet<>(16);
            Set<Long> toUpdateApproveIds = new HashSet<>(16);
            Set<Long> hasCheckedBills = new HashSet<>(16);

            // approveBillIds has one entry per process, so one bill can appear several times.
            // hasCheckedBills makes a bill that passes the checks be handled only once.
            for (Long approveBillId : approveBillIds) {

                if (hasCheckedBills.contains(approveBillId)) {
                    continue;
                }

                // A failed bill's template names are joined into one error key, for example "A、B",
                // so the message names every report in that bill.
                List<String> tempNames = tempNameMap.getOrDefault(approveBillId, new ArrayList<>(16));

                // 判断组织关系
                boolean canOperation = new CommitCheck().
                        checkCurrentSchemeOrTaskEntityReportCanOperation(approveBillId, null, false);
                if (!canOperation){
                    errMessages.put(String.join("、", tempNames),
                        ResManager.loadKDString("上级组织已提交，无法撤销或反审核。",
                            "CommitCheck_6", "epm-eb-business", new Object[0]));
                    continue;
                }

                // 判断上级组织是否已提交单据
                String billNo = ApproveUtils.getInstance().isParentEntityInApprove(approveBillId);
                if(billNo != null){
                    errMessages.put(String.join("、", tempNames),
                        ResManager.loadResFormat("上级组织已提交单据“%1”，无法撤销或反审核。",
                            "CommitCheck_11","epm-eb-formplugin",billNo));
                } else {
                    success_tmp.addAll(tempNames);
                    toUpdateProcessIds.addAll(approveProcessMap.getOrDefault(approveBillId, new ArrayList<>(16)));
                    toUpdateApproveIds.add(approveBillId);
                }
                hasCheckedBills.add(approveBillId);
            }

            // Every state change for the passing bills runs in one transaction. The report process
            // cache is cleared afterwards so later reads see the reset status.
            if (toUpdateProcessIds.size() != 0){
                PlatUtil.executeWithTX((tx) -> doBatchCancelBills(tempIds, reportBillMap, toUpdateProcessIds, toUpdateApproveIds));
                UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
                successInfo.addAll(success_tmp);
            }
        }

        if (successInfo.size() != 0) {
            successInfos.put(ResManager.loadKDString("已撤销", "ApproveOptimization_9", "epm-eb-formplugin"), successInfo);
        }
        String opName = ResManager.loadKDString("撤销", "ApproveOptimization_10", "epm-eb-formplugin");
        // Success names and per-bill errors from the workflow and local paths are shown together
        // in one result dialog.
        CentralAppBillService.getInstance().showOperationResult(opName, successInfos, errMessages, view, pluginName);
    }

    /**
     * 批量执行本地审核的撤销
     * @param tempIds 审核单据对应的模板ID
     * @param reportBillMap 报表与审核单据的对应关系
     * @param toUpdateProcessIds 需要修改状态的报表
     * @param toUpdateApproveIds 生效的审批单据
     */
    private void doBatchCancelBills(Map<Long, List<Long>> tempIds, Map<Long, Long> reportBillMap, Set<Long> toUpdateProcessIds, Set<Long> toUpdateApproveIds) {
        // 处理流程实例ID
        Set<Long> process_all = ApproveUtils.getInstance().getProcessRefReportProcessInfoWithAllEntity(toUpdateProcessIds);
        // Widens the process set through getProcessRefReportProcessInfoWithAllEntity before
        // resetting status. Every report in that set goes back to an editable state, and its
        // submit entity, submit user and bill link are cleared to 0.
        if (process_all.size() != 0){
            DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess",
                "id,template.isreadonly,template.rptreadonly,modifier.id",
                new QFilter[] {new QFilter("id", QCP.in, process_all)});
            List<ReportUpdateRequest> reportUpdateRequests = new ArrayList<>(process_all.size());
            for (DynamicObject report : reportList) {
                ReportUpdateRequest reportUpdateRequest = new ReportUpdateRequest();
                reportUpdateRequest.setReportId(report.getLong("id"));
                // If the template is read-only, or the report is not read-only, a report with a
                // modifier goes to TEMPSAVE and one without goes to UNPREPARED. Only
                // isreadonly=false with rptreadonly=true always gives UNPREPARED.
                if (report.getBoolean("template.isreadonly") || !report.getBoolean("template.rptreadonly")) {
                    Long modifier = report.getLong("modifier.id");
                    reportUpdateRequest.setReportStatus(
                            IDUtils.isNull(modifier) ? BgTaskStateEnum.UNPREPARED.getNumber() : BgTaskStateEnum.TEMPSAVE.getNumber());
                } else {
                    reportUpdateRequest.setReportStatus(BgTaskStateEnum.UNPREPARED.getNumber());
                }

                reportUpdateRequest.setOperateKey(OperateKeyEnum.REPORT_REVOKE.getCode());
                reportUpdateRequest.setSubmitEntityId(0L);
                reportUpdateRequest.setSubmitUserId(0L);
                reportUpdateRequest.setApproveBillId(0L);
                reportUpdateRequests.add(reportUpdateRequest);
            }
            ReportUpdateServiceHelper.updateReports(reportUpdateRequests);
        }

        // 清除历史审核记录
        ApproveUtils.getInstance().deleteRefApproveDesc(toUpdateProcessIds);

        // 解锁审核单据的维度
        ApproveBillServiceHelper.unLockDimMemForLocalApprove(toUpdateApproveIds);
        DynamicObjectCollection approveBillList = QueryServiceHelper.query("eb_approvebill",
            "id, billno, eborgid, orgviewid", new QFilter[] {new QFilter("id", QCP.in, toUpdateApproveIds)});
        Map<Long, ApproveOpinionNew> approveRecordMap = new HashMap<>(16);
        // Builds one "unsubmit" opinion record per cancelled bill, with its bill number, entity
        // and entity view, marked as LOCAL audit type.
        for (DynamicObject approveBill : approveBillList) {
            Long approveBillId = approveBill.getLong("id");
            ApproveOpinionNew approveRecord = new ApproveOpinionNew();
            approveRecord.setApproveBillNo(approveBill.getString("billno"));
            approveRecord.setEntityId(approveBill.getLong("eborgid"));
            approveRecord.setEntityViewId(approveBill.getLong("orgviewid"));
            approveRecord.setOpCode("unsubmit");
            approveRecord.setAuditType(AuditTypeEnum.LOCAL.getType());
            approveRecordMap.put(approveBillId, approveRecord);
        }

        // 保存审核流水
        ApproveOpinionServiceHelper.saveApproveOpinion(reportBillMap, approveRecordMap, ResManager.getLocaleString("撤销", "ApproveOperationConfirmPlugin_26",
            "epm-eb-formplugin"));

        // Called one bill at a time because deleteTemplateInApproveBill deletes by bill ids and
        // template ids together. Passing bills 9 and 10 with templates [1,2] of bill 9 would also
        // remove template 1 or 2 from bill 10.
        for (Long toUpdateApproveId : toUpdateApproveIds) {
            deleteTemplateInApproveBill(Lists.newArrayList(toUpdateApproveId), tempIds.getOrDefault(toUpdateApproveId, new ArrayList<>(16)));
        }
    }

    /**
     * 删除审核单据中指定模板的分录，没有剩余分录的审核单据一并删除
     * @param approveBillIds 审核单ID
     * @param tempIds 需要删除的模板ID
     */
    public void deleteTemplateInApproveBill(List<Long> approveBillIds, List<Long> tempIds) {
        // An empty template list is a no-op, so no entry is deleted and no header row is touched.
        if(CollectionUtils.isEmpty(tempIds)){
            return;
        }

        // 记录仍包含其他模板的审核单据
        Map<Long, Boolean> existTemp = new HashMap<>(16);

        // 找到不在删除范围内的模板
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Any entry whose template is outside tempIds marks its bill as kept. For example, a bill
        // with templates 1, 2, 3 and tempIds [1,2] is kept because of template 3, while tempIds
        // [1,2,3] lets it be removed.
        sqlBuilder.append("select fid, ftempid from t_eb_approvebillentry where ");
        sqlBuilder.appendIn("fid", approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryApproveEntry", DBRoute.of("epm"), sqlBuilder)){
            while (ds.hasNext()) {
                Row row = ds.next();
                Long tempId = row.getLong("ftempid");
                if (tempIds.contains(tempId)) {
                    continue;
                }
                existTemp.put(row.getLong("fid"), true);
            }
        }

        // 删除明细中的记录
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approvebillentry where ");
        sqlBuilder.appendIn("fid", approveBillIds.toArray());
        sqlBuilder.append(" and ").appendIn("ftempid", tempIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);

        // Bills with no kept entry lose their header row, and that includes bills that had no
        // entries at all. The data entity cache is cleared in every case, since entries may have
        // been deleted even when no header was.
        List<Long> toRemoveApproveBills = new ArrayList<>(approveBillIds);
        toRemoveApproveBills.removeAll(existTemp.keySet());
        if (toRemoveApproveBills.size() != 0){
            // 直接删除审核单据的主表信息
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_eb_approvebill where ");
            sqlBuilder.appendIn("fid", toRemoveApproveBills.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_approvebill");
    }

    /**
     * 批量审批
     * @param view 当前页面
     * @param entryKey 分录控件Key
     * @param pluginName 页面 pluginName
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId) {
        // Grid entry point: isApproveList is false and isApprove is false.
        batchApprove(view, entryKey, pluginName, modelId, false);
    }

    /**
     * 批量审批
     * @param view 当前页面
     * @param entryKey 分录控件Key
     * @param pluginName 页面 pluginName
     * @param isApprove 是否为本地审核列表
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId, boolean isApprove) {
        // Grid or single-bill entry point. isApproveList is always false here; only isApprove
        // comes from the caller.
        batchApprove(view, entryKey, pluginName, modelId, false, isApprove);
    }

    /**
     * 批量审批
     * @param view 当前页面
     * @param entryKey 分录控件Key
     * @param pluginName 页面 pluginName
     * @param isApproveList 是否来自审批列表管理
     * @param isApprove 是否为本地审核列表
     */
    public void batchApprove(IFormView view, String entryKey, String pluginName, long modelId, boolean isApproveList, boolean isApprove) {
        List<Long> approveBillIds = new ArrayList<>(16);
        Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
        int[] selectRows;
        // For the bill pages, selectRows holds positions in approveBillIds rather than grid rows.
        // getRowDynamicInfo later uses those positions to find each bill's queried row. For
        // example, two bills selected in the list give selectRows [0,1].
        if (isApprove) {
            String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid, orgviewid";
            // 来自审批列表管理
            if (isApproveList) {
                List<String> billNumbers = new ArrayList<>(16);
                BillList billList = view.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                selectedRows.forEach(e -> {
                    approveBillIds.add(ConvertUtils.toLong(e.getPrimaryKeyValue()));
                    billNumbers.add(e.getNumber());
                });
                DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", fields,
                    new QFilter[] { new QFilter("id", QCP.in, approveBillIds)});
                bills.forEach(e -> approveInfos.put(e.getLong("id"), e));
                selectRows = new int[approveBillIds.size()];
                // Every selected list bill must still exist. The first missing one is named by its
                // list number, and the whole action stops.
                for (int i = 0; i < approveBillIds.size(); i++) {
                    if (approveInfos.get(approveBillIds.get(i)) == null) {
                        view.showTipNotification(ResManager.loadKDString("单据%s已不存在，请刷新后重试。",
                            "ApproveOptimization_38", "epm-eb-formplugin", billNumbers.get(i)));
                        return;
                    }
                    selectRows[i] = i;
                }
            } else {
                // Single-bill page: the bill comes from the page's primary key. new int[1] gives
                // {0}, which points at the one id added to approveBillIds.
                Object pkId = ConvertUtils.toLong(((BillShowParameter)view.getFormShowParameter()).getPkId());
                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                    new QFilter[] { new QFilter("id", QCP.equals, pkId)});
                if (bill == null) {
                    view.showTipNotification(ResManager.loadKDString("单据已不存在，请检查。",
                        "ApproveOptimization_11", "epm-eb-formplugin"));
                    return;
                }
                selectRows = new int[1];
                approveInfos.put(bill.getLong("id"), bill);
                approveBillIds.add(bill.getLong("id"));
            }
        } else {
            EntryGrid control = (EntryGrid) view.getControl(entryKey);
            selectRows = control.getSelectRows();
        }

        // Mainly catches an empty grid selection. An empty list selection also ends here, because
        // its array has length 0.
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择审核数据。",
                "ApproveOptimization_12","epm-eb-formplugin"));
            return;
        }

        // processIds starts as an empty list that the check method fills. It then feeds the
        // reject-on-report handling and the parent-organization check.
        checkAuditAndShowApprovePage(view, selectRows, approveBillIds, new ArrayList<>(16), approveInfos,
            entryKey, pluginName, modelId, isApproveList, isApprove);
    }

    /**
     * 校验不同的审批单据数据并弹出审批页面
     * @param view 当前页面
     * @param selectRows 选中行
     * @param processIds 报表实例ID
     * @param entryKey 分录key
     * @param pluginName 页面plugin
     */
    public void checkAuditAndShowApprovePage(IFormView view,
                                       int[] selectRows, List<Long> approveBillIds, List<Long> processIds,
                                       Map<Long, DynamicObject> approveInfos, String entryKey, String pluginName, long modelId,
                                       boolean isApproveList, boolean isApprove) {

        // 存储实体具有查看权限的实体ID <实体对象ID -> Set<实体ID> 即可以查看需要的报表数据>
        Map<Long, Set<Long>> entityPermIds = new HashMap<>(16);
        // 存储审核状态不是已提交状态的报表
        Set<String> statusNotMatch = new HashSet<>(16);
        // 存储非本人待处理的审核任务的报表
        Set<String> cannotApproveBills = new HashSet<>(16);
        // 待审核的审核单据（本地审核时为报表ID）
        Set<Long> relateApproveBills = new HashSet<>(16);
        // 没有匹配到对应的工作流的数据
        Set<String> notMatchingWorkFlows = new HashSet<>(16);
        // 无查看权限的数据
        Set<String> notEntityPermBills = new HashSet<>(16);
        // 归口审核单据
        Set<Long> centralApproveBills = new HashSet<>(16);
        // 审核单据的id
        Set<Long> checkApproveBills = new HashSet<>(16);
        // 是否包含本地审核、工作流审核的单据
        boolean containLocalApprove = false;
        boolean containWorkFlowApprove = false;

        List<DynamicObject> rows = new ArrayList<>(16);
        List<Long> approveIds = new ArrayList<>(16);
        // Builds the row objects and bill ids in matching order, so approveIds.get(i) belongs to
        // rows.get(i) in the main loop.
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = getRowDynamicInfo(view, selectRow, approveBillIds, approveInfos, entryKey, isApprove);
            long approveBill = isApprove ? approveBillIds.get(selectRow) : entryRowEntity.getLong("approvebill.id");
            approveIds.add(approveBill);
            rows.add(entryRowEntity);
        }
        Map<Long,String> auditTypeMap  = new HashMap<>(16);
        ApproveUtils.getInstance().queryRelBillInfo(approveIds, auditTypeMap);
        Map<String, List<IApprovalRecordGroup>> records = new HashMap<>(16);
        Map<String,String> approveMap = new HashMap<>(16);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject dynamicObject = rows.get(i);
            String reportName = dynamicObject.getString("reportname");
            String status = dynamicObject.getString("status");

            // Accepts the UNDERWAY status name or the literal status "B". The bill pages read
            // billstatus under the alias "status". Other rows are only reported by name.
            if (!BgTaskStateEnum.UNDERWAY.getName().equals(status) && !"B".equals(status)) {
                statusNotMatch.add(reportName);
                continue;
            }
            long approveBill = approveIds.get(i);

            // 本地审核的单据
            if (ApproveUtils.getInstance().notInWorkFlow(approveBill, auditTypeMap.get(approveBill), records)) {
                containLocalApprove = true;
                if (containWorkFlowApprove) {
                    continue;
                }

                if (isApprove) {
                    // 来源为任务列表的单据无法匹配工作流
                    if ("1".equals(dynamicObject.getString("rptprocesstype"))) {
                        notMatchingWorkFlows.add(reportName);
                    } else {
                        Set<Long> entityIds = getEntityPermIdInApproveList(entityPermIds, dynamicObject);
                        if (entityIds == null || entityIds.contains(dynamicObject.getLong("eborgid"))) {
                            // 本地审核单据关联的报表ID
                            relateApproveBills.addAll(ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singleton(approveBill)));
                        } else {
                            notEntityPermBills.add(reportName);
                        }
                    }
                } else {
                    relateApproveBills.add(dynamicObject.getLong("process.id"));
                }
            } else {
                containWorkFlowApprove = true;
                if (containLocalApprove) {
                    continue;
                }

                // Without a pending task for the current user, a workflow bill can still be
                // handled as a central bill. This needs a grid source and the bill to be at its
                // current wait node. Such bills go to the tip page with a process-to-bill map kept
                // as strings.
                Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(approveBill), UserUtils.getUserId());
                if (taskId == null || taskId == 0L) {
                    // 判断归口审核单是否可以直接处理
                    if (isApprove || !ApproveUtils.getInstance().isCurWaitNode(approveBill)) {
                        cannotApproveBills.add(reportName);
                    } else {
                        centralApproveBills.add(approveBill);

                        // 记录报表与归口审核单的对应关系
                        long processId = dynamicObject.getLong("process.id");
                        approveMap.put(String.valueOf(processId), String.valueOf(approveBill));
                        processIds.add(processId);
                    }
                } else {
                    // With a pending task the bill joins the normal confirmation list. Grid rows
                    // also record their process id for the later checks.
                    relateApproveBills.add(approveBill);
                    if (!isApprove) {
                        processIds.add(dynamicObject.getLong("process.id"));
                    }
                }
            }
            checkApproveBills.add(approveBill);
        }

        // 判断是否通过报表处理驳回
        boolean existRejectOnReport = RejectOnReportService.getInstance()
                .handleRejectOnReportForAudit(new HashSet<>(approveIds), new HashSet<>(processIds));
        if (existRejectOnReport) {
            view.showSuccessNotification(
                    ResManager.loadKDString("审核成功", "ApproveBillListPlugin_27", "epm-eb-formplugin"));
            return;
        }

        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, submituser, entity, approvebill",
            new QFilter[] {new QFilter("id", QCP.in, processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            processEntityMap.put(processId, process.getLong("entity"));
            processBillMap.put(process.getLong("approvebill"), processId);
        }

        boolean existApproveBill = false;
        List<String> unValidates = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", QCP.in, checkApproveBills);
        qFilter.and("billstatus", QCP.in, Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(),
            ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
            "id, billno, eborgid", new QFilter[] {qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;
            // The parent-organization comparison is skipped for the approval list source. Bills
            // there still count towards existApproveBill.
            if (!isApproveList) {
                long id = approveBill.getLong("id");
                Long processId = processBillMap.get(id);
                if (processId == null || processId == 0) {
                    continue;
                }
                Long entity = processEntityMap.get(processId);
                if (entity == null || entity == 0) {
                    continue;
                }
                long orgId = approveBill.getLong("eborgid");
                String billNo = approveBill.getString("billno");
                if (orgId != entity){
                    if (!unValidates.contains(billNo)){
                        unValidates.add(billNo);
                    }
                }
            }
        }

        List<String> errMessages = new ArrayList<>(16);
        String statusErrMessage = String.join("、",statusNotMatch);
        // Uses "report" for grid sources and "bill" for bill pages, so the status and ownership
        // messages name the right thing.
        String type = ResManager.loadKDString("报表", "ApproveOptimization_13", "epm-eb-formplugin");
        if (isApprove){
            type = ResManager.loadKDString("单据", "ApproveOptimization_14", "epm-eb-formplugin");
        }
        if (StringUtils.isNotEmpty(statusErrMessage)){
            errMessages.add(ResManager.loadResFormat("%1 %2不是已提交状态，不允许审核", "ApproveOptimization_15",
                    "epm-eb-formplugin", type, statusErrMessage));
        }
        String approveErrMessage = String.join("、",cannotApproveBills);
        if (StringUtils.isNotEmpty(approveErrMessage)){
            errMessages.add(ResManager.loadResFormat("不能审核非本人处理的%1：%2", "ApproveOptimization_16",
                "epm-eb-formplugin", type, approveErrMessage));
        }
        String errMessage1 = String.join("、",notMatchingWorkFlows);
        if (StringUtils.isNotEmpty(errMessage1)){
            errMessages.add(ResManager.loadKDString("单据%s未能匹配对应的工作流", "ApproveOptimization_17",
                "epm-eb-formplugin", errMessage1));
        }
        String errMessage2 = String.join("、",notEntityPermBills);
        if (StringUtils.isNotEmpty(errMessage2)){
            errMessages.add(ResManager.loadKDString("不能审核无对应编制组织权限的单据%s", "ApproveOptimization_18",
                "epm-eb-formplugin", errMessage2));
        }

        if (containLocalApprove && containWorkFlowApprove){
            errMessages.add(ResManager.loadKDString("不能同时审核工作流单据和本地审核单据。",
                "ApproveOptimization_19","epm-eb-formplugin"));
        }
        // Central bills cannot be mixed with normal workflow bills. At most one central main bill
        // may be approved at a time.
        if (centralApproveBills.size() > 0 && relateApproveBills.size() != 0){
            errMessages.add(ResManager.loadKDString("不能同时审核工作流单据和归口审核单据。",
                "ApproveOptimization_20","epm-eb-formplugin"));
        }
        if (centralApproveBills.size() > 1 && relateApproveBills.size() == 0){
            errMessages.add(ResManager.loadKDString("不能同时审核多个归口审核主单据。",
                "ApproveOptimization_21","epm-eb-formplugin"));
        }

        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)){
            errMessages.add(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s", "ApproveOptimization_22", "epm-eb-formplugin", validateMessage));
        }

        String errMessage = String.join(";",errMessages);
        if (StringUtils.isNotEmpty(errMessage)){
            view.showTipNotification(errMessage);
            return;
        }

        // Central bills skip the existence check. Otherwise the same rule as in batchCancel
        // applies: only local approval with at least one remaining report process may continue.
        if (!existApproveBill && centralApproveBills.size() == 0){
            if (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{new QFilter("id", QCP.in, relateApproveBills)})){
                view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                    "ApproveOptimization_8","epm-eb-formplugin"));
                return;
            }
        }

        // Central bills go to the tip page, keyed by process id; all other bills go to the
        // decision page.
        if (centralApproveBills.size() == 0) {
            showApproveConfirmPage(view, relateApproveBills, pluginName, modelId, containLocalApprove);
        } else {
            showApproveTipPage(view, approveMap, pluginName, modelId);
        }
    }

    /**
     * Sends the process-to-bill map as JSON. The tip page returns through APPROVE_CLOSE_KEY_TIP.
     */
    private void showApproveTipPage(IFormView view, Map<String,String> bills, String pluginName, long modelId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approvetip");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);
        customMap.put("bills", SerializationUtils.toJsonString(bills));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, APPROVE_CLOSE_KEY_TIP));
        view.showForm(formShowParameter);
    }

    /**
     * 弹出批量审核的确认页面
     * @param view 当前页面
     * @param relateApproveBills 待审核的单据
     * @param pluginName 页面plugin
     * @param modelId 模型ID
     * @param isLocalApprove 是否包含本地审核
     */
    public void showApproveConfirmPage(IFormView view, Collection<Long> relateApproveBills, String pluginName, long modelId, boolean isLocalApprove) {
        // Builds two JSON parameters. invisible_object lists controls that are always hidden.
        // alterRelateInvisible maps each decision's index to the controls hidden while that
        // decision is chosen. All four decisions always get an entry; the list for the branch not
        // taken stays empty.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("modelId", modelId);

        // 不可见的内容
        List<String> invisibleObjects = new ArrayList<>(16);

        // 选项对应的不可见内容
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);


        // 审核选项对应的不可见内容
        List<String> approveObjects = new ArrayList<>(16);
        // 审批意见填写选项
        List<String> opinionObjects = new ArrayList<>(16);
        // 报表处理驳回选中内容
        List<String> reportObjects = new ArrayList<>(16);
        // 本地驳回选项对应的不可见内容
        List<String> localObjects = new ArrayList<>(16);
        invisibleObjects.add("btn_reject");
        // For local approval the workflow reject and reject-on-report choices are hidden. For
        // workflow approval the local reject choice is hidden and the workflow and report reject
        // lists are filled.
        if (isLocalApprove) {
            invisibleObjects.add("reject");
            invisibleObjects.add("rejectonreport");
            localObjects.add("auditpasspanel");
            localObjects.add("rejectnode");
            localObjects.add("mustreject");
            localObjects.add("status");
            localObjects.add("tip");
        } else {
            invisibleObjects.add("localreject");
            opinionObjects.add("auditpasspanel");
            opinionObjects.add("status");
            opinionObjects.add("tip");
            reportObjects.add("auditpasspanel");
            reportObjects.add("mustreject");
        }
        approveObjects.add("rejectpanel");
        approveObjects.add("rejectnode");
        // 本地驳回流程
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_LOCAL.getIndex(), localObjects);
        // 工作流驳回
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_TASK.getIndex(), opinionObjects);
        // 驳回报表
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);
        // 审核
        alterRelateInvisibleMap.put(ApproveDecisionEnum.APPROVE.getIndex(), approveObjects);
        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(relateApproveBills));
        customMap.put("containLocalApprove", String.valueOf(isLocalApprove));
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, APPROVE_CLOSE_KEY));
        view.showForm(formShowParameter);
    }

    /**
     * Treats the return value as a Map whose "result" entry is a String. Any value other than
     * "success" counts as not confirmed.
     */
    public boolean isApproveConfirm(Object retData){
        if (retData == null){
            return false;
        }
        Map<String,Object> returnData = (Map<String,Object>)retData;
        String result = (String)returnData.get("result");
        return "success".equals(result);
    }

    /**
     * Caches entity permissions per business model in the caller's map. A model without configured
     * permissions is stored as the marker {-1} and returns null, meaning unrestricted. For
     * example, the first call for model 7 queries and stores {-1}, and the second returns null
     * without querying. An empty set means no entity is allowed.
     */
    public Set<Long> getEntityPermIdInApproveList(Map<Long, Set<Long>> entityPermIds, DynamicObject dynamicObject){
        if (dynamicObject == null) {
            return new HashSet<>(16);
        }

        long bizModelId = dynamicObject.getLong("bizmodelid");
        Long orgViewId = dynamicObject.getLong("orgviewid");

        Set<Long> hasPerms = entityPermIds.get(bizModelId);
        if (hasPerms == null) {
            // 是否配置过审批报表实体权限，如果没有配置，表示无限制
            hasPerms = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("modelid"), bizModelId,
                    orgViewId, DimMembPermType.READ, true);
            if(hasPerms == null) {
                entityPermIds.put(bizModelId, Collections.singleton(-1L));
                return null;
            }

            entityPermIds.put(bizModelId, hasPerms);
        }else if(hasPerms.size() == 1 && hasPerms.contains(-1L)){
            return null;
        }
        return hasPerms;
    }

    /**
     * 获取行数据
     * @param view 当前页面
     * @param selectRow 选中行
     * @param approveBillIds 选中的审核单ID
     * @param approveInfos 选中的审核单数据
     * @param entryKey 分录key
     * @param isApprove 是否审核页面
     * @return 选中行数据
     */
    private DynamicObject getRowDynamicInfo(IFormView view, int selectRow,
                                            List<Long> approveBillIds, Map<Long, DynamicObject> approveInfos,
                                            String entryKey, boolean isApprove) {
        // On bill pages selectRow is a position in approveBillIds, not a grid row index.
        if (isApprove) {
            return approveInfos.get(approveBillIds.get(selectRow));
        }

        return view.getModel().getEntryRowEntity(entryKey, selectRow);
    }

    /**
     * 下载报表
     * @param view view
     * @param modelId 模型ID
     */
    public void openDownloadPage(IFormView view, Long modelId) {
        // Opens the export file list as a 1000×600 multi-select modal. The list is filtered to
        // files the current user created for this model.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_exportfilelist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1000px");
        css.setHeight("600px");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);

        Long userId = UserUtils.getUserId();
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("creater", userId);
        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model", QCP.equals, modelId));
        filters.add(new QFilter("creater", QCP.equals, userId));
        showParameter.getListFilterParameter().setQFilters(filters);
        view.showForm(showParameter);
    }

    /**
     * 批量反审核
     * @param view 当前页目标View
     * @param pluginName pluginName
     */
    public void batchUnAudit(IFormView view,String pluginName, Long schemeAssignId) {
        EntryGrid control = (EntryGrid)view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择反审核数据",
                "ApproveOptimization_23","epm-eb-formplugin"));
            return;
        }
        // 审批状态不是已审核状态的报表
        List<String> statusNotMatch = new ArrayList<>(16);

        // 仍在流转中的报表
        List<String> cannotUnApproveBills = new ArrayList<>(16);

        // 待反审核的审核单据（本地审核时为报表ID）
        List<Long> relateApproveBills = new ArrayList<>(16);

        boolean containLocalApprove = false;
        boolean containWorkFlowApprove = false;

        List<DynamicObject> rows = new ArrayList<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        Set<Long> checkApproveBills = new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            long approveBill = entryRowEntity.getLong("approvebill.id");
            approveBillIds.add(approveBill);
            rows.add(entryRowEntity);
        }
        Map<Long,String> auditTypeMap  = new HashMap<>(16);
        ApproveUtils.getInstance().queryRelBillInfo(approveBillIds, auditTypeMap);
        Map<String, List<IApprovalRecordGroup>> records = new HashMap<>(16);
        List<Long> currentSchemeCannotUnAduit = new ArrayList<>(16);
        for (DynamicObject entryRowEntity : rows) {
            String reportName = entryRowEntity.getString("reportname");
            String status = entryRowEntity.getString("status");
            // Only rows whose display status equals the COMPLETED name can be un-audited. Others
            // are listed once by report name.
            if (!BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                if (!statusNotMatch.contains(reportName)){
                    statusNotMatch.add(reportName);
                }
                continue;
            }
            long approveBill = entryRowEntity.getLong("approvebill.id");
            long processId = entryRowEntity.getLong("process.id");
            long orgId = entryRowEntity.getLong("process.entity.id");
            // The process id is recorded before the scheme check, so rows rejected by CommitCheck
            // are still included in the process query below.
            processIds.add(processId);
            // 判断当前方案或者当前任务对这些单据是否可以反审核
            boolean canOperation = new CommitCheck().
                    checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(schemeAssignId, null, false, orgId);
            if (!canOperation){
                currentSchemeCannotUnAduit.add(approveBill);
                continue;
            }
            if (ApproveUtils.getInstance().notInWorkFlow(approveBill, auditTypeMap.get(approveBill), records)) {
                containLocalApprove = true;
                if (containWorkFlowApprove) {
                    continue;
                }
                relateApproveBills.add(entryRowEntity.getLong("process.id"));
            } else {
                containWorkFlowApprove = true;
                if (containLocalApprove) {
                    continue;
                }

                // For workflow bills, a pending task for the current user means the flow is still
                // running, so the report cannot be un-audited. Only bills without such a task are
                // added.
                Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(String.valueOf(approveBill), UserUtils.getUserId());
                if (taskId != null && taskId != 0L) {
                    if (!cannotUnApproveBills.contains(reportName)) {
                        cannotUnApproveBills.add(reportName);
                    }
                } else {
                    relateApproveBills.add(approveBill);
                }
            }
            checkApproveBills.add(approveBill);
        }

        Map<Long, Long> processEntityMap = new HashMap<>(16);
        Map<Long, Long> processBillMap = new HashMap<>(16);
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess","id, entity, approvebill",
                new QFilter[] {new QFilter("id", QCP.in, processIds)});
        for (DynamicObject process : processes) {
            long processId = process.getLong("id");
            processEntityMap.put(processId, process.getLong("entity"));
            processBillMap.put(process.getLong("approvebill"), processId);
        }

        boolean existApproveBill = false;
        List<String> unValidates = new ArrayList<>(16);
        QFilter qFilter = new QFilter("id", QCP.in, checkApproveBills);
        qFilter.and("billstatus", QCP.in, Lists.newArrayList(ApproveBillStatus.SUBMIT.getNumber(),
            ApproveBillStatus.AUDIT.getNumber()));
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
            "id, billno, eborgid", new QFilter[] {qFilter});
        for (DynamicObject approveBill : approveBills) {
            existApproveBill = true;
            long id = approveBill.getLong("id");
            Long processId = processBillMap.get(id);
            if (processId == null || processId == 0) {
                continue;
            }
            Long entity = processEntityMap.get(processId);
            if (entity == null || entity == 0) {
                continue;
            }
            long orgId = approveBill.getLong("eborgid");
            String billNo = approveBill.getString("billno");
            if (orgId != entity){
                if (!unValidates.contains(billNo)){
                    unValidates.add(billNo);
                }
            }
        }

        List<String> errMessages = new ArrayList<>(16);
        String statusErrMessage = String.join("、",statusNotMatch);
        if (StringUtils.isNotEmpty(statusErrMessage)){
            errMessages.add(ResManager.loadKDString("报表%s不是已审核状态，不允许反审核。",
                "ApproveOptimization_24","epm-eb-formplugin",statusErrMessage));
        }
        // 仍在流转中的报表不能反审核
        String approveErrMessage = String.join("、",cannotUnApproveBills);
        if (StringUtils.isNotEmpty(approveErrMessage)){
            errMessages.add(ResManager.loadKDString("报表%s还在流转中，不能反审核。",
                    "ApproveOptimization_25","epm-eb-formplugin",approveErrMessage));
        }

        if (containLocalApprove && containWorkFlowApprove){
            errMessages.add(ResManager.loadKDString("不能同时反审核工作流单据和本地审核单据。",
                "ApproveOptimization_26","epm-eb-formplugin"));
        }

        String validateMessage = String.join(";", unValidates);
        if (StringUtils.isNotEmpty(validateMessage)){
            errMessages.add(ResManager.loadKDString("上级组织已经提交，不允许撤销、审核或反审核: %s", "ApproveOptimization_7", "epm-eb-formplugin", validateMessage));
        }

        if (CollectionUtils.isNotEmpty(currentSchemeCannotUnAduit)){
            errMessages.add(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。",
                    "ApproveOptimization_41", "epm-eb-formplugin"));
        }

        String errMessage = String.join(";",errMessages);
        if (StringUtils.isNotEmpty(errMessage)){
            view.showTipNotification(errMessage);
            return;
        }

        // Same existence rule as batchCancel, written as one condition: without a live bill, only
        // local approval with at least one remaining report process continues.
        if (!existApproveBill && (!containLocalApprove || !QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{new QFilter("id", QCP.in, relateApproveBills)}))){
            view.showTipNotification(ResManager.loadKDString("关联单据已不存在",
                "ApproveOptimization_8","epm-eb-formplugin"));
            return;
        }

        showUnApproveConfirmPage(view, relateApproveBills, pluginName, containLocalApprove);
    }

    /**
     * 弹出批量反审核的确认提示
     * @param view 当前页面
     * @param relateApproveBills 选中的数据
     * @param pluginName 当前页面对应的 pluginName
     */
    public void showUnApproveConfirmPage(IFormView view, List<Long> relateApproveBills, String pluginName, boolean isLocalApprove) {
        // Stores the list and flag in the page cache for the confirm box callback. "false" is
        // stored as null, so only the string "true" marks local approval.
        view.getPageCache().put("isLocalApprove", isLocalApprove ? "true" : null);
        view.getPageCache().put("toUnAuditBills", SerializationUtils.toJsonString(relateApproveBills));
        view.showConfirm(ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？",
                "ReportPreparationListPlugin_58", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(UN_AUDIT_CLOSE_KEY, pluginName));
    }

    public void batchUnAuditBills(IFormView view, Object returnData, Long orgViewId, String appId, boolean isLocalApprove) {
        // The cached list is removed before the cancel check, so a cancelled confirm also discards
        // it. A new batchUnAudit run is then needed to fill it again.
        String toUnAuditBillsJson = view.getPageCache().get("toUnAuditBills");
        view.getPageCache().remove("toUnAuditBills");
        MessageBoxResult result = (MessageBoxResult)returnData;
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        List<Long> unauditBillIds = (List<Long>)SerializationUtils.fromJsonString(toUnAuditBillsJson, ArrayList.class);

        // In the local path the cached ids are report process ids. The un-audit runs only if no
        // parent organization has already submitted or approved these reports.
        if (isLocalApprove) {
            String fields = "id, template.id as tempId, approvebill";
            DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields, new QFilter[] {new QFilter("id", QCP.in, unauditBillIds)});
            List<Long> processIds = new ArrayList<>(16);
            List<Long> tempIds = new ArrayList<>(16);
            List<Long> approveBillIds = new ArrayList<>(16);
            processes.forEach(e -> {
                processIds.add(e.getLong("id"));
                tempIds.add(e.getLong("tempId"));
                approveBillIds.add(e.getLong("approvebill"));
            });

            // 判断上级组织是否已处理
            Long modelId = ((DynamicObject) view.getModel().getValue("model")).getLong("id");
            Set<Long> reportIds = new HashSet<>(processIds);
            boolean hasHandledBillsForParentOrg = ApproveBillServiceHelper
                    .hasHandledBillsForParentOrg(reportIds, modelId, orgViewId);
            if (hasHandledBillsForParentOrg) {
                view.showTipNotification(ResManager.loadKDString("上级组织已经提交或已审核，不允许反审核。",
                        "ApproveOptimization_43", "epm-eb-formplugin"));
                return;
            }

            ApproveBillServiceHelper.unauditReportsForLocal(new HashSet<>(reportIds));
        } else {
            // 判断是否存在子单或归口审批单
            if (ApproveBillServiceHelper.hasSubBills(new HashSet<>(unauditBillIds))) {
                view.showTipNotification(
                        ResManager.loadKDString("归口子单或驳回审批单不允许执行该操作。", "ApproveOptimization_42", "epm-eb-formplugin"));
                return;
            }

            StringBuilder reportStr = new StringBuilder();
            // 收集选中行的报表ID
            Set<Long> reportIds = new HashSet<>(16);
            // Report ids are read again from the grid's current selection rather than from the
            // cache. This relies on the selection being unchanged since batchUnAudit ran.
            EntryGrid control = (EntryGrid)view.getControl("billlist_entity");
            int[] selectRows = control.getSelectRows();
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
                Long reportId = entryRowEntity.getLong("process.id");
                reportIds.add(reportId);
                reportStr.append(reportId).append(";");
            }
            // 判断上级组织是否已处理
            Long modelId = ((DynamicObject) view.getModel().getValue("model")).getLong("id");
            boolean hasHandledBillsForParentOrg = ApproveBillServiceHelper
                    .hasHandledBillsForParentOrg(reportIds, modelId, orgViewId);
            if (hasHandledBillsForParentOrg) {
                view.showTipNotification(ResManager.loadKDString("上级组织已经提交或已审核，不允许反审核。",
                        "ApproveOptimization_43", "epm-eb-formplugin"));
                return;
            }

            ApproveBillServiceHelper.unauditReportsForWF(new HashSet<>(unauditBillIds), reportIds);

            // 记录操作日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("报表反审核", "ReportPreparationListPlugin_60",
                    "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("报表%1$s反审核成功", "ReportPreparationListPlugin_56",
                    "epm-eb-formplugin");
            // Logs one entry for the whole batch, with the report ids joined by ";", for example
            // "101;102;".
            OperationLogUtil.log(appId, "bgm_rptpreparation", "unauditReport", "", opName, opDesc,
                    new String[]{reportStr.toString()});
        }

        view.showSuccessNotification(ResManager.loadKDString("反审核成功", "ApproveOptimization_30",
            "epm-eb-formplugin"));
    }

    /**
     * 驳回操作
     * @param view 目标View
     * @param approveBillId 审核单ID
     * @param modelId 模型ID
     * @param selectProcessIds 选择的报表
     */
    public void openRejectPage(IFormView view, String pluginName,
                               Long approveBillId, Long modelId,
                               Collection<Long> selectProcessIds){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);

        IFormView parentView = view.getParentView();
        boolean fromAuditPage = isFromAuditPage(parentView);
        // When opened from a workflow audit page, the reject page is pre-filled from the parent's
        // decision, opinion and next-node fields.
        if (fromAuditPage) {
            IDataModel model = parentView.getModel();
            // 驳回选项
            customMap.put("decision", model.getValue("combo_decision"));
            // 审批意见
            customMap.put("approveMessage", model.getValue("msg_approval"));
            // 驳回到指定节点
            String nodeValue = model.getValue("textfield_nextnodevalue").toString();
            // The node value has the form users_and_node. "、" separators become "_" and the last
            // character is dropped before the users are appended after "#". For example,
            // "u1、u2、_and_n5" gives "n5#u1_u2". A value with no "_and_" sets no reject node.
            String[] split = nodeValue.split("_and_");
            if (split.length >= 2) {
                String userStr = split[0].trim().replaceAll("、","_");
                String nodeId = split[1];
                // 驳回到指定节点的人员
                if (StringUtils.isNotEmpty(userStr)){
                    nodeId = nodeId + "#" + userStr.substring(0, userStr.length() - 1);
                }
                customMap.put("rejectNode", nodeId);
            }
            customMap.put("isFromAuditPage", "true");
            customMap.put("selectProcessIds", SerializationUtils.toJsonString(selectProcessIds));
        }
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(Collections.singletonList(approveBillId)));

        // 默认选择驳回流程
        customMap.put("defaultAlternative", ApproveDecisionEnum.REJECT_TASK.getIndex());
        // 不可见的内容
        List<String> invisibleObjects = new ArrayList<>(16);
        // 选项对应的不可见内容
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);
        // 审批意见填写选项
        List<String> opinionObjects = new ArrayList<>(16);
        // 报表处理驳回选中内容
        List<String> reportObjects = new ArrayList<>(16);
        // The approve and local-reject choices are always hidden, and workflow reject is the
        // default. From an audit page the opinion, pass and report-reject areas are also hidden
        // and the page height is fixed at 490px.
        invisibleObjects.add("approve");
        invisibleObjects.add("localreject");
        if (fromAuditPage) {
            invisibleObjects.add("opinionpanel");
            invisibleObjects.add("auditpasspanel");
            invisibleObjects.add("flexpanelap");
            invisibleObjects.add("rejectonreport");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("490px");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            opinionObjects.add("rejectnode");
        }
        opinionObjects.add("status");
        opinionObjects.add("tip");
        reportObjects.add("btn_reject");
        reportObjects.add("mustreject");
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_TASK.getIndex(), opinionObjects);
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);
        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));

        customMap.put("modelId", modelId);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, REJECT_CLOSE_KEY));
        formShowParameter.setCaption(ResManager.loadKDString("录入驳回信息",
                "ApproveOptimization_31","epm-eb-formplugin"));
        view.showForm(formShowParameter);
    }

    /**
     * 是否来自审核页面
     * @param view 当前页
     * @return 是否
     */
    private boolean isFromAuditPage(IFormView view){
        if (view == null){
            return false;
        }
        String formId = view.getFormShowParameter().getFormId();
        return "wf_approvalpage_bac".equals(formId) || "wf_pcprocesspagetpl_epm".equals(formId);
    }

    /**
     * 判断是否需要驳回并关闭当前页
     * @param returnData 目标返回值
     * @return 是否
     */
    public boolean needRejectClose(Object returnData){
        // True only for the exact string "rejectAndClosePage".
        if (returnData == null || StringUtils.isEmpty(returnData.toString())){
            return false;
        }
        return "rejectAndClosePage".equals(returnData.toString());
    }

    /**
     * 获取当前页对应的审核单据
     * @param view 当前页
     * @return 审核单据ID
     */
    public Long getApproveId(IFormView view){
        // Uses the bill id of the page when it is non-zero. Otherwise it falls back to the main
        // approve bill of the report id in "current_report_id".
        Long taskApproveBill = ApproveBillHelper.getAppBillIdFromPage(view);
        if (taskApproveBill == 0L) {
            String process = view.getPageCache().get("current_report_id");
            return ApproveUtils.getInstance().getProcessRefMainApproveBillId(ConvertUtils.toLong(process));
        }
        return taskApproveBill;
    }

    /**
     * 报表处理驳回
     * @param view 目标View
     * @param approveBillId 审核单ID
     * @param modelId 模型ID
     * @param selectProcessIds 选择的报表
     */
    public void openSingleRejectPage(IFormView view, String pluginName,
                               Long approveBillId, Long modelId,
                               Collection<Long> selectProcessIds){
        // Same decision page as openRejectPage, but locked to reject-on-report. The alternative
        // panel is hidden, so the user cannot switch to another decision.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_approveopconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<>(16);

        IFormView parentView = view.getParentView();
        boolean fromAuditPage = isFromAuditPage(parentView);
        if (fromAuditPage) {
            customMap.put("selectProcessIds", SerializationUtils.toJsonString(selectProcessIds));
        }
        customMap.put("relateApproveBills", SerializationUtils.toJsonString(Collections.singletonList(approveBillId)));

        // 默认选择驳回报表
        customMap.put("defaultAlternative", ApproveDecisionEnum.REJECT_REPORT.getIndex());
        // 不可见的内容
        List<String> invisibleObjects = new ArrayList<>(16);
        // 选项对应的不可见内容
        Map<String, List<String>> alterRelateInvisibleMap = new HashMap<>(16);
        // 报表处理驳回选中内容
        List<String> reportObjects = new ArrayList<>(16);
        invisibleObjects.add("approve");
        invisibleObjects.add("localreject");
        invisibleObjects.add("auditpasspanel");
        invisibleObjects.add("alternative_panel");
        reportObjects.add("btn_reject");
        reportObjects.add("mustreject");
        alterRelateInvisibleMap.put(ApproveDecisionEnum.REJECT_REPORT.getIndex(), reportObjects);
        customMap.put("invisible_object", SerializationUtils.toJsonString(invisibleObjects));
        customMap.put("alterRelateInvisible", SerializationUtils.toJsonString(alterRelateInvisibleMap));

        customMap.put("modelId", modelId);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, REJECT_CLOSE_KEY));
        formShowParameter.setCaption(ResManager.loadKDString("驳回部分报表",
                "ApproveOptimization_32","epm-eb-formplugin"));
        view.showForm(formShowParameter);
    }

    /**
     * 校验选中的多条数据类型是否一致，如果不一致则进行提示
     * @param view 当前页面
     * @param isList 是否是在报表数据列表选择
     * @return 总体校验是否一致
     */
    public boolean checkSelectRowType(IFormView view, boolean isList) {
        // Returns true when this method has handled the submit itself, by showing a tip or by
        // finishing a resubmission. It returns false when the caller should carry on with its
        // normal submit.
        String formId = view.getFormShowParameter().getFormId();
        if(StringUtils.isEmpty(formId)) {
            return false;
        }

        // Maps each selected report process to its main approve bill, with 0 meaning the report
        // has no bill. A list source uses the grid selection; a report page uses its current
        // report alone.
        Map<Long, Long> selectedReportProcessIdMap;
        if(isList) {
            selectedReportProcessIdMap = getSelectedReportProcessIdSet(view);
        }else {
            IPageCache pageCache = view.getPageCache();
            if (pageCache == null) {
                return false;
            }
            Long processId = ConvertUtils.toLong(pageCache.get("current_report_id"));
            if (processId == 0) {
                return false;
            }

            Long approveId = getInstance().getApproveId(view);
            selectedReportProcessIdMap = new HashMap<>(16);
            selectedReportProcessIdMap.put(processId, approveId);
        }

        if(selectedReportProcessIdMap.size() == 0) {
            return false;
        }

        ApproveUtils instance = ApproveUtils.getInstance();
        Set<Long> approveBills = new HashSet<>(selectedReportProcessIdMap.values());
        // 选中的报表是否均未关联审核单据
        boolean isNotRelateApprove = approveBills.size() == 1 && approveBills.contains(0L);
        approveBills.remove(0L);
        Set<Long> processIds = new HashSet<>(selectedReportProcessIdMap.keySet());

        if(isNotRelateApprove){
            // 判断是否针对全部子节点均处理完毕
            Set<String> notAllDealProcesses = instance.getNotAllDealProcesses(processIds,approveBills);
            if(notAllDealProcesses.size() != 0){
                // 提示存在没有处理完成的报表
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("提交失败，当前单据存在如下未处理完成的驳回报表:", "ApproveOptimization_33","epm-eb-formplugin")).append("\r\n").append(String.join("\r\n",notAllDealProcesses));
                view.showTipNotification(sb.toString());
                return true;
            }

            // 本地流程中，判断是否全部是驳回流转中的报表，如果是，则继续当前的逻辑，如果不是，则提示不能混合处理
            Set<Long> rejectOnReports = RejectOnReportService.getInstance().getRejectOnReports(processIds);
            // If every selected report is a reject-on-report report, new bills are created and
            // submitted. If none is, the normal submit goes ahead. A mix is refused, and the
            // rejected reports are named.
            if (rejectOnReports.containsAll(processIds)) {
                // 提交流程
                RejectOnReportService.getInstance().createAndSubmitBills(processIds);
                view.showSuccessNotification(ResManager.loadKDString("提交成功", "ApproveOptimization_35",
                        "epm-eb-formplugin"));
                return true;
            } else if (rejectOnReports.isEmpty()) {
                return false;
            } else {
                // 对于存在的驳回报表，需进行提示
                Set<String> rejectReportNames = RejectOnReportService.getInstance().getRejectReportNames(rejectOnReports);
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("提交失败，以下报表关联的审批单仍在流程中:", "ApproveOptimization_40", "epm-eb-formplugin")).append("\r\n").append(String.join("\r\n", rejectReportNames));
                view.showTipNotification(sb.toString());
                return true;
            }
        }else{
            QFilter qFilter = new QFilter("id", QCP.in, processIds);
            DynamicObjectCollection reportList = QueryServiceHelper.query("eb_reportprocess", "id,status",
                    qFilter.toArray());

            // 是否包含已经提交的数据
            for (DynamicObject report : reportList) {
                // Compares the stored status number, not the display name. Any report already
                // UNDERWAY sends the whole selection back to the normal submit.
                String reportStatus = report.getString("status");
                if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportStatus)) {
                    return false;
                }
            }

            // 判断选中的报表是否均处于驳回中
            Set<Long> inRejectProcessIds = new HashSet<>(16);
            // The helper fills inRejectProcessIds. Every selected report must be in a reject
            // state, otherwise the normal submit goes ahead.
            instance.getInRejectApproveBills(approveBills, inRejectProcessIds);

            if (!inRejectProcessIds.containsAll(processIds)) {
                return false;
            }

            Set<Long> unableToSubmitProcessIds = new HashSet<>(16);
            // A report counts as handled by the current user if it sits at the workflow submit
            // node, or if it is in reject-on-report and the current user is its current dealer.
            // All other reports block the submit.
            for (Entry<Long, Long> entry : selectedReportProcessIdMap.entrySet()) {
                Long approveBillId = entry.getValue();
                Long processId = entry.getKey();

                // 判断是否是提交节点的处理人
                RejectStatus processRejectStatus = instance.getProcessRejectStatus(processId, approveBillId);
                // 当前为工作流驳回中的提交节点，可以认为满足了处理条件
                if (processRejectStatus.isSubmitNode()) {
                    continue;
                }
                // 当前为报表驳回中的待处理节点，对应当前用户，可以认为满足了处理条件
                else if (processRejectStatus.isRejectOnReport() && processRejectStatus.isReportCurDeal()) {
                    continue;
                }
                unableToSubmitProcessIds.add(processId);
            }

            Set<String> tempNames = instance.getTempNameNumberByProcessIds(unableToSubmitProcessIds, true);
            if (tempNames.size() != 0) {
                view.showTipNotification(ResManager.loadKDString("当前用户不是%s报表的处理人，不能处理。","ApproveOptimization_34",
                        "epm-eb-formplugin",String.join( "、",tempNames)));
                return true;
            }

            // 判断是否通过新的工作流驳回处理
            Long modelId = IDUtils.toLong(view.getPageCache().get("modelid"));
            boolean isMatchNewWorkFlow = RejectOnReportService.getInstance().isMatchNewWorkFlow(modelId);
            if (isMatchNewWorkFlow) {
                // 提交新的审批单
                RejectOnReportService.getInstance().createRejectBill(approveBills, processIds, "submit");
            } else {
                // 更新原审批单的状态为已完成
                Set<Long> bills = new HashSet<>(selectedReportProcessIdMap.values());
                RejectOnReportService.getInstance().updateRejectStatus2FinishWithMsg(bills, processIds);

                // 更新实例为处理中状态
                Map<Long, Set<Long>> billRptMap = RejectOnReportService.getInstance()
                        .getSrcBillRptIds(bills, processIds);
                // Reports of the source bills are added to processIds, so they are also set back
                // to UNDERWAY with the reject-submit operation key.
                if (billRptMap != null && !billRptMap.isEmpty()) {
                    billRptMap.values().stream().forEach(rptIds -> processIds.addAll(rptIds));
                }

                List<ReportUpdateRequest> reportUpdateRequests = new ArrayList<>(processIds.size());
                for (Long reportId : processIds) {
                    ReportUpdateRequest reportUpdateRequest = new ReportUpdateRequest();
                    reportUpdateRequest.setReportId(reportId);
                    reportUpdateRequest.setReportStatus(BgTaskStateEnum.UNDERWAY.getNumber());
                    reportUpdateRequest.setOperateKey(OperateKeyEnum.REPORTREJECT_SUBMIT.getCode());
                    reportUpdateRequests.add(reportUpdateRequest);
                }
                ReportUpdateServiceHelper.updateReports(reportUpdateRequests);
            }
            view.showSuccessNotification(ResManager.loadKDString("提交成功", "ApproveOptimization_35",
                    "epm-eb-formplugin"));
            return true;
        }
    }

    public Map<Long,Long> getSelectedReportProcessIdSet(IFormView view){
        Map<Long,Long> result = new HashMap<>(16);
        EntryGrid control = (EntryGrid)view.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }
        Set<Long> processIds = new HashSet<>(16);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = view.getModel().getEntryRowEntity("billlist_entity", selectRow);
            // Null rows and empty process ids are skipped. Only real report ids are mapped to
            // their main approve bills.
            if (entryRowEntity!=null){
                long reportProcessId = entryRowEntity.getLong("process.id");
                if (!IDUtils.isEmptyLong(reportProcessId)) {
                    processIds.add(reportProcessId);
                }
            }
        }


        return ApproveUtils.getInstance().getProcessRefMainApproveBillIds(processIds);
    }

    /**
     * 批量填写
     * @param view 目标页面View
     * @param pluginName 页面pluginName
     * @param invisibleKeys 不可见内容
     * @param modelId 模型ID
     * @param entryKey 分录标识
     */
    public void openBatchSetPage(IFormView view, String pluginName, String invisibleKeys, Long modelId, String entryKey){
        EntryGrid entryGrid = view.getControl(entryKey);
        int[] rows = entryGrid.getSelectRows();
        // Needs at least one selected row. The batch-fill page returns through the "batchSet"
        // close key.
        if (rows.length == 0){
            view.showTipNotification(ResManager.loadKDString("请选择需要批量填写的行。", "ApproveOptimization_36",
                    "epm-eb-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_batchsetopinion");
        formShowParameter.setCustomParam("invisible", invisibleKeys);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(pluginName, "batchSet"));
        formShowParameter.setCaption(ResManager.loadKDString("批量填写", "ApproveOptimization_39", "epm-eb-formplugin"));
        view.showForm(formShowParameter);
    }

    /**
     * 工作流关联的按钮
     * @return 按钮
     */
    public String[] getWFRefBtnKeys(){
        // A new array is returned on each call, so callers may change it without side effects.
        return new String[]{"btn_circulation", "btn_circulationrecord",
                "btn_allowaddsign", "btn_transfer", "btn_coordinate", "btn_coortransfer"};
    }

    /**
     * 设置工作流关联按钮的状态
     * @param view 当前页
     */
    public void setWfRefBtnVisible(IFormView view) {
        setWfRefBtnVisible(view, view);
    }

    /**
     * 设置工作流关联按钮的状态
     * @param checkView 当前页
     * @param curView 需要设置按钮的页面
     */
    public void setWfRefBtnVisible(IFormView checkView, IFormView curView) {
        String[] wfRefBtnKeys = getWFRefBtnKeys();
        // Every button is hidden unless the checked view was opened with SCENE "AUDITFLOW" and has
        // a parent with a page cache. The flags are read from the parent's cache.
        if(checkView == null) {
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }

        Object scene = checkView.getFormShowParameter().getCustomParam("SCENE");
        if(scene == null || !"AUDITFLOW".equals(scene.toString())){
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }

        IFormView parentView = checkView.getParentView();
        if(null == parentView){
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }

        IPageCache pageCache = parentView.getPageCache();
        if (pageCache == null) {
            curView.setVisible(false, wfRefBtnKeys);
            return;
        }

        List<String> visibleKeys = new ArrayList<>(16);
        List<String> invisibleKeys = new ArrayList<>(16);
        for (String wfRefBtnKey : wfRefBtnKeys) {
            // The coordinate-transfer button needs both the coordinate flag and the transfer flag
            // to be true. Every other button follows its single mapped flag.
            if ("btn_coortransfer".equals(wfRefBtnKey)) {
                if (checkCacheExist(getRelateCacheKey("btn_coordinate"), pageCache) &&
                        checkCacheExist(getRelateCacheKey("btn_transfer"), pageCache)) {
                    visibleKeys.add(wfRefBtnKey);
                } else {
                    invisibleKeys.add(wfRefBtnKey);
                }
            } else {
                String relateCacheKey = getRelateCacheKey(wfRefBtnKey);
                if (checkCacheExist(relateCacheKey, pageCache)) {
                    visibleKeys.add(wfRefBtnKey);
                } else {
                    invisibleKeys.add(wfRefBtnKey);
                }
            }
        }

        // Visible and hidden keys are set in separate calls, and an empty group is skipped.
        if (visibleKeys.size() != 0){
            curView.setVisible(true, visibleKeys.toArray(new String[0]));
        }
        if (invisibleKeys.size() != 0){
            curView.setVisible(false, invisibleKeys.toArray(new String[0]));
        }
    }

    private String getRelateCacheKey(String wfRefBtnKey) {
        String relateCacheKey = "";
        if (StringUtils.isEmpty(wfRefBtnKey)) {
            return relateCacheKey;
        }

        // Both circulation buttons share one flag. An unmapped key gives "", which checkCacheExist
        // treats as false, so that button is hidden.
        switch (wfRefBtnKey) {
            case "btn_circulation":
            case "btn_circulationrecord":
                relateCacheKey = "btncirculation";
                break;
            case "btn_allowaddsign":
                relateCacheKey = "allowaddsign";
                break;
            case "btn_transfer":
                relateCacheKey = "btntransfer";
                break;
            case "btn_coordinate":
                relateCacheKey = "btncoordinate";
                break;
            default:
                break;
        }
        return relateCacheKey;
    }

    private boolean checkCacheExist(String relateCacheKey, IPageCache pageCache) {
        if (pageCache != null && !StringUtils.isEmpty(relateCacheKey)) {
            String relateCacheValue = pageCache.get(relateCacheKey);
            // Only a value that Convert.toBool reads as true counts. A missing key or unreadable
            // value counts as false.
            return Convert.toBool(relateCacheValue, false);
        }
        return false;
    }

    public void openExportPageFromList(IFormView view, CloseCallBack closeCallBack,
                                Long approveBillId, Long modelId) {
        // A null process list means "export every report of the bill" in the overload below.
        openExportPageFromList(view, closeCallBack, approveBillId, null, modelId);
    }

    public void openExportPageFromList(IFormView view, CloseCallBack closeCallBack,
                                Long approveBillId, List<Long> processIds,
                                Long modelId) {
        String selectFields = "eborgid, dim_datatype, dim_period, dim_version, orgviewid, source, rptprocesstype, entryentity.taskprocessid, entryentity.tempid";
        // Loads only the listed fields of the bill. A missing bill shows a tip and no page opens.
        DynamicObject approveBill = BusinessDataServiceHelper.loadSingle(approveBillId, "eb_approvebill", selectFields);
        if (approveBill == null) {
            view.showTipNotification(ResManager.loadKDString("当前单据不存在，请刷新后重试。",
                    "ApproveOptimization_37", "epm-eb-formplugin"));
            return;
        }

        // rptprocesstype "1" marks a task-list bill. That choice sets the source type, the process
        // type and what "processId" holds: the first matching task process for task lists, or the
        // scheme assignment id for schemes.
        boolean isTaskList = "1".equals(approveBill.getString("rptprocesstype"));
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_addexportreport");
        formShowParameter.setCaption(ResManager.loadKDString("导出报表选择", "ReportPreparationListPlugin_excel_13","epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        long yearId = approveBill.getLong("dim_period.id");
        long dataTypeId = approveBill.getLong("dim_datatype.id");
        long versionId = approveBill.getLong("dim_version.id");
        long schemeId = approveBill.getLong("source_id");
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("sourceType", isTaskList ? "eb_tasklist" : "eb_rptscheme");
        formShowParameter.setCustomParam("pageType", "export");
        formShowParameter.setCustomParam("period", yearId);
        formShowParameter.setCustomParam("dataType", dataTypeId);
        formShowParameter.setCustomParam("version", versionId);
        formShowParameter.setCustomParam("orgViewId", approveBill.getLong("orgviewid.id"));
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));

        formShowParameter.setCustomParam("processId", 0L);
        formShowParameter.setCustomParam("reportProcessId",0L);
        DynamicObjectCollection entryEntity = approveBill.getDynamicObjectCollection("entryentity");
        List<TemplateEntityDto> templateEntityDtos = new ArrayList<>(16);
        List<Long> templates = new ArrayList<>(16);
        Long _entity = approveBill.getLong("eborgid.id");
        entryEntity.forEach(e -> {
            long templateId = e.getLong("tempid.id");
            templates.add(templateId);
            templateEntityDtos.add(new TemplateEntityDto(templateId, _entity));
        });
        // One request covers every template of the bill for the bill's entity, entity view,
        // period, data type and version.
        List<BaseRptProcessRequest> queryRptProcessRequests = new ArrayList<>(16);
        queryRptProcessRequests.add(new BaseRptProcessRequest(modelId, Long.valueOf(approveBill.getLong("orgviewid.id")),
                yearId, dataTypeId, versionId, templateEntityDtos));
        ReportProcessAggService instance = ReportProcessAggService.getInstance();
        List<ReportProcess> reportProcessList = instance.getReportProcessList(queryRptProcessRequests);
        if (isTaskList) {
            Map<Long, Long> taskProcessIdMap = new LinkedHashMap<>(16);
            Map<ReportProcess, ReportProcess> reportProcessMap = instance.convertReportProcessListToCombinationMap(reportProcessList);

            // 将taskprocess全部找到，进行排序，为了保证顺序找到对应的
            QFilter qFilter = new QFilter("org", QCP.equals, _entity);
            qFilter.and("template", QCP.in, templates);
            qFilter.and("task.tasklist.year", QCP.equals, yearId);
            qFilter.and("task.tasklist.version", QCP.equals, versionId);
            qFilter.and("task.tasklist.datatype", QCP.equals, dataTypeId);
            qFilter.and("task.tasklist", QCP.equals, schemeId);
            DynamicObjectCollection taskProcesses = QueryServiceHelper.query("eb_taskprocess", "id, template", qFilter.toArray());
            // Orders task processes by the bill's template order. Templates not in the list go
            // last through MAX_VALUE. For example, with templates [30,10], template 30 comes
            // first, then 10, then 99.
            taskProcesses.sort((o1,o2) ->{
                int index1 = templates.indexOf(o1.getLong("template"));
                int index2 = templates.indexOf(o2.getLong("template"));
                if (index1 == -1){
                    index1 = Integer.MAX_VALUE;
                }
                if (index2 == -1){
                    index2 = Integer.MAX_VALUE;
                }
                return Integer.compare(index1, index2);
            });

            StringBuilder stringBuilder = new StringBuilder(100);
            for (DynamicObject taskProcess : taskProcesses) {
                Long taskProcessId = taskProcess.getLong("id");
                Long templateId = taskProcess.getLong("template");
                // The builder is reset before each key is built, since
                // buildReportProcessCombination writes into it.
                stringBuilder.setLength(0);
                ReportProcess reportProcessKey = ReportProcess.buildReportProcessCombination(modelId, templateId, _entity,
                        yearId, dataTypeId, versionId, stringBuilder);
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
                if (reportProcess == null){
                    continue;
                }
                // The LinkedHashMap keeps the sorted order. The first entry therefore belongs to
                // the earliest template, and its task process id becomes "processId".
                taskProcessIdMap.put(reportProcess.getId(), taskProcessId);
            }

            formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
            formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
            if (taskProcessIdMap.size() != 0){
                formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
            }
        } else {
            // 获取方案分配ID
            QFilter qFilter = new QFilter("scheme", QCP.equals, schemeId);
            qFilter.and("year", QCP.equals, yearId);
            qFilter.and("version", QCP.equals, versionId);
            qFilter.and("datatype", QCP.equals, dataTypeId);
            // If no scheme assignment matches, "processId" keeps its default of 0.
            DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "id", new QFilter[] {qFilter});
            if (assign != null) {
                formShowParameter.setCustomParam("processId", assign.getLong("id"));
            }

        }

        // 将报表实例进行排序
        reportProcessList.sort((o1,o2) ->{
            int index1 = templates.indexOf(o1.getTemplateId());
            int index2 = templates.indexOf(o2.getTemplateId());
            if (index1 == -1){
                index1 = Integer.MAX_VALUE;
            }
            if (index2 == -1){
                index2 = Integer.MAX_VALUE;
            }
            return Integer.compare(index1, index2);
        });

        // allReportProcessId always holds every report of the bill. reportProcessIdSet holds
        // either the same list or only the caller's ids.
        List<Long> reportProcessIds = reportProcessList.stream().map(ReportProcess::getId).collect(Collectors.toList());
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(reportProcessIds));
        if (processIds == null) {
            formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(reportProcessIds));
        } else {
            formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(processIds));
        }
        formShowParameter.setCustomParam("exportType", ReportExportTypeEnum.EXPORT_DATA);
        formShowParameter.setCustomParam("schemeId", schemeId);

        // 按当前审核单的维度范围过滤导出内容
        List<Map<String, List<MemberCondition>>> centralDimRange = ApproveUtils.getInstance().getCentralDimRange(approveBillId);
        // The bill's dimension range is sent only when it is non-empty, so the export is limited
        // to the members this bill covers.
        if (CollectionUtils.isNotEmpty(centralDimRange)) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(centralDimRange));
        }

        if (closeCallBack != null){
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(formShowParameter);
    }

    public void handleCloseCallback(IFormView formView,Long modelId,Object returnData){
        if(returnData == null){
            return;
        }
        // Expects a String-to-String map. A non-blank "success" value opens the download list for
        // the model.
        Map<String, String> returnDataMap = (Map<String, String>)returnData;
        String success = returnDataMap.get("success");
        if(org.apache.commons.lang3.StringUtils.isNotBlank(success)){
            // 导出请求成功后打开导出文件列表
            ApproveOptimization.getInstance().openDownloadPage(formView, modelId);
        }
    }
}
