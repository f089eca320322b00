package kd.epm.eb.formplugin.task;
import com.fasterxml.jackson.databind.JavaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskReportStatusDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin,
        IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener,
        MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    private final static Log log1 = LogFactory.getLog(BgTaskExecutePlugin.class);

    /**
     * The order drives label iteration. Each key is also looked up in ReportQueryStatusEnum for
     * its count and text.
     */
    private static final String[] LAB_KEYS = {
            "lab_all",
            "lab_notprepared",
            "lab_prepared",
            "lab_submitted",
            "lab_checked",
            "lab_overdue",
            "lab_readonly",
            "lab_incomplete"};

    /**
     * 更新报表页签的状态
     */
    private void updateReportTabStatus() {
        if (!this.isOpenStatusTab()) {
            return;
        }
        String statusTabControlKey = this.getStatusTabControlKey();
        String curSelStatusTabId = this.getCurSelStatusTabId(statusTabControlKey);

        String statusStr;
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            statusStr = approveBillInfo.getStatus4Rpt();
        } else {
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess",
                    "status",
                    new QFilter("id", "=", this.getReportProcessId()).toArray());
            if (query == null) {
                return;
            }
            statusStr = query.getString("status");
        }
        CustomStatusTab curSelStatusTab = this.getCustomStatusTabItemInfo(statusTabControlKey, curSelStatusTabId);

        BgTaskStateEnum status = BgTaskStateEnum.getEnumByNumber(statusStr);
        if (curSelStatusTab != null && status != null) {
            curSelStatusTab.setTabStatusName(status.getName());
            curSelStatusTab.setTabStatusBackColor(status.getColor());
            this.updateStatusTabs(statusTabControlKey, curSelStatusTab, curSelStatusTabId);

            TabInfo tabInfo = getTaskTabManager().searchTab(curSelStatusTab.getTabId());
            if (tabInfo != null) {
                tabInfo.putUserObject("reportProcessStatus", status.getNumber());
                // The tab manager is cached again so the stored status survives to later requests.
                this.cacheTaskTabManager();
            }
        }
    }

    private String getStatusTabControlKey() {
        return "customcontrolap";
    }

    private boolean isOpenStatusTab() {
        return (Boolean) this.getModel().getValue("isOpenStatusTab");
    }

    /**
     * 展示任务的转交配置
     */
    private void showTaskTransferDialog() {
        // queryFromDB runs before the "myTaskList" page cache entry is read. With no cached list
        // the dialog is not opened.
        ListPanelDraw lvd = getListPanelDraw();
        lvd.queryFromDB(true);
        String listDataStr = this.getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList = (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            log.error("[showTaskTransferDialog] taskList is empty");
            return;
        }

        DynamicObject budgetPeriod = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("year");
        // Without a budget year, the period name is "" and the period id is 0L.
        String periodName = budgetPeriod == null ? "" : budgetPeriod.getString("name");
        List<TaskTransferDto> taskTransferList = BgTaskExecuteHelper.getTaskTransferList(myTaskList, periodName);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_transfertask_setting");
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("modelId", getModelId());
        paramMap.put("periodId", budgetPeriod == null ? 0L : budgetPeriod.getLong("id"));
        paramMap.put("taskTransferList", taskTransferList);
        paramMap.put("isSupervisorView", this.isSupervisorView());
        // The parameters travel as one Base64 string under "taskParam". The result comes back
        // through "transfer_callback".
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(paramMap));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskTransferFormPlugin_3", "epm-eb-formplugin", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        this.getView().showForm(parameter);
    }

    /**
     * Every label is first reset to 0. Cached counts then overwrite the labels whose enum is
     * found, and a state missing from the map also shows 0.
     */
    private void updateStateCount() {
        for (String labKey : LAB_KEYS) {
            Label label = (Label) this.getView().getControl(labKey);
            label.setText(ReportQueryStatusEnum.getMessage(labKey, 0));
        }

        Map<String, Integer> stateCountMap = null;
        String stateCountStr = this.getPageCache().get("resultStatusCount");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(stateCountStr)) {
            JavaType type = JSONUtils.getMapper().getTypeFactory().constructMapType(
                    HashMap.class, String.class, Integer.class);
            stateCountMap = (Map<String, Integer>) JSONUtils.parse(stateCountStr, type);
            for (String labKey : LAB_KEYS) {
                ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
                if (enumByKey != null) {
                    Object integer = stateCountMap.getOrDefault(enumByKey.getNumber(), 0);
                    Label label = (Label) this.getView().getControl(labKey);
                    label.setText(ReportQueryStatusEnum.getMessage(labKey, integer));
                }
            }
            return;
        }
    }

    /**
     * A null list, or one containing ALL, shows every label and selects "lab_all". Otherwise only
     * labels mapped from the given states are shown, and unknown states are dropped.
     */
    private void handleStatusLabVisible(List<String> reportStates) {
        if (reportStates == null || reportStates.contains(ReportQueryStatusEnum.ALL.getNumber())) {
            this.getView().setVisible(true, LAB_KEYS);
            this.resetOtherLab("lab_all");
        } else {
            this.getView().setVisible(false, LAB_KEYS);
            List<String> keys = new ArrayList<>(reportStates.size());
            for (String reportState : reportStates) {
                String keyByNumber = ReportQueryStatusEnum.getKeyByNumber(reportState);
                if (keyByNumber != null) {
                    keys.add(keyByNumber);
                }
            }
            this.getView().setVisible(true, keys.toArray(new String[0]));
        }
    }

    /**
     * The order matters: resetOtherLab stores the selected label in the page cache before the
     * query reruns, because fillEntryEntity ignores its argument.
     */
    private void clickStatusLab(String labKey) {
        this.resetOtherLab(labKey);
        this.fillEntryEntity(labKey);
    }

    /**
     * "lab_all" removes the cached status filter, and any other key stores it. The selected label
     * gets the theme color and all others are reset to #212121.
     */
    private void resetOtherLab(String key) {
        if ("lab_all".equals(key)) {
            this.getPageCache().remove("curstatuslab");
        } else {
            this.getPageCache().put("curstatuslab", key);
        }
        for (String labKey : LAB_KEYS) {
            if (!key.equals(labKey)) {
                setLabelForceColor(labKey, "#212121");
            } else {
                setLabelForceColor(labKey, "themeColor");
            }
        }
    }

    private void setLabelForceColor(String oldKey, String colorCode) {
        Map<String, Object> oldMap = new HashMap<>(1);
        oldMap.put("fc", colorCode);
        this.getView().updateControlMetadata(oldKey, oldMap);
    }

    private void fillEntryEntity(String labKey) {
        this.initQuery();
    }

    private void setStateColor(Map<String, Set<Integer>> colorMap) {
        List<CellStyle> styleList = BgTaskExecuteHelper.getStyleList(colorMap);
        if (CollectionUtils.isEmpty(styleList)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }

    @Override
    public Long getApproveBillId() {
        // Outside an approve bill, the id is resolved from the view through ApproveOptimization.
        if (this.isApproveBill()) {
            return ApproveBillEditSupport.super.getApproveBillId();
        }

        return ApproveOptimization.getInstance().getApproveId(this.getView());
    }

    private String getCentralBillStatus() {
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        return approveBillInfo != null && approveBillInfo.isCentralBill() ? approveBillInfo.getStatus4Rpt() : null;
    }

    @Override
    public void afterCommitRpt(Object returnData) {
        if (returnData != null) {
            RptSubmitResult returnDataMap = (RptSubmitResult) SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            this.clickRefresh();
            this.refreshTaskTree(true, "batchCommit".equals(returnDataMap.getSubmitType()));
            if (operationResultStr != null) {
                OperationResult operationResult = (OperationResult) SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                this.getView().showOperationResult(operationResult);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin", new Object[0]));
            }
            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(passiveCommitMsg)) {
                this.getView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }
        }
    }

    @Override
    public void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter) e.getSource();
        String parentFormId = fs.getParentFormId();
        if ("bgm_adjust_addrow".equals(parentFormId)) {
            return;
        }
        super.checkViewPermPreOpen(e);
    }

    /**
     * A cached "1"/"0" takes precedence. Otherwise the report counts as read-only only when the
     * template itself is not read-only but has rptreadonly set. Without a template the result is
     * "0". The computed value is not written back to the cache.
     */
    private boolean isRptReadonly() {
        String rptReadOnly = this.getPageCache().get("rptreadonly");
        if (StringUtils.isEmpty(rptReadOnly)) {
            DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                rptReadOnly = "0";
            } else {
                boolean isRptReadOnly = !templateDynamicObj.getBoolean("isreadonly")
                    && templateDynamicObj.getBoolean("rptreadonly");
                rptReadOnly = isRptReadOnly ? "1" : "0";
            }
        }
        return "1".equals(rptReadOnly);
    }

    @Override
    public String getEntityKey() {
        return "entryentity";
    }

    @Override
    public String getEntityNumber() {
        return "eb_taskprocess";
    }

    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public String getOrderBy() {
        return "tasklistid,orglongnumber,tempseq";
    }

    @Override
    public String getOrderByFields() {
        return "task.tasklist.id as tasklistid,orglongnumber,tempseq";
    }

    @Override
    public void fillListData(List<Map<String, Object>> rowDatas, Object afterResult) {
        // Any result other than a ListPanelDraw clears the entry rows.
        if (afterResult instanceof ListPanelDraw) {
            ((ListPanelDraw) afterResult).fillListPanel();
        } else {
            this.deleteEntryData();
        }
    }

    @Override
    public void renderEntry(DynamicObject entryRowEntity, Map<String, Object> rowData, Object afterResult) {

    }

    @Override
    public void initQuery() {
        // The filter cache is cleaned only after the base query has run.
        IBaseEntryGridListPage.super.initQuery();
        this.cleanupFilterCache();
    }

    @Override
    public int queryRowCount(QFBuilder builder, Object queryUtils) {
        int rowCount = 0;
        String field = "count(id)";
        // A failed count is logged and reported as 0 rows instead of being thrown to the list
        // page.
        try {
            DataSet ds = this.queryBySql(field, builder.toArray(), null, -1);
            try (DataSet cursor = ds) {
                if (cursor != null && cursor.hasNext()) {
                    rowCount = cursor.next().getInteger(0);
                }
            }
        } catch (Throwable e) {
            log1.error(e);
        }
        int _rowCount = rowCount;
        // 开一个线程，查询状态统计
        innerQueryStatueCount(this.getQFBuilder(true), queryUtils, _rowCount);
        return rowCount;
    }

    private void innerQueryStatueCount(QFBuilder builder, Object queryUtils, int _rowCount) {
        for (String labKey : LAB_KEYS) {
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null) {
                Label label = (Label) this.getView().getControl(labKey);
                label.setText(ReportQueryStatusEnum.getMessage(labKey, "--"));
            }
        }
        // The timestamp pairs this request with its result. Removing the old result time before
        // the worker starts stops a previous result from being taken for this one.
        String currtime = String.valueOf(System.currentTimeMillis());
        this.getPageCache().put("queryStatusCountTime", String.valueOf(currtime));
        this.getPageCache().remove("resultStatusCountTime");
        // The client polls for the result instead of waiting for it, because the counts are
        // computed on a separate thread.
        this.getView().addClientCallBack("updatestatuscountcallback", 100);
        EpmThreadPools.CommPools.execute(() -> {
            this.queryStatusCount(currtime, _rowCount, builder, queryUtils);
        });
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // The result is shown only when the result timestamp equals the timestamp of the latest
        // request. Results from an earlier request are ignored, and polling continues every 100 ms
        // until the newest one arrives. All three cache keys are cleared afterwards, so a later
        // callback returns early.
        if (e.getName().equals("updatestatuscountcallback")) {
            String currTime = this.getPageCache().get("queryStatusCountTime");
            if (currTime == null) {
                return;
            }
            String resultTime = this.getPageCache().get("resultStatusCountTime");
            if (resultTime != null && resultTime.equals(currTime) && this.getPageCache().get("resultStatusCount") != null) {
                this.updateStateCount();
                this.getPageCache().remove("queryStatusCountTime");
                this.getPageCache().remove("resultStatusCountTime");
                this.getPageCache().remove("resultStatusCount");
            } else {
                this.getView().addClientCallBack("updatestatuscountcallback", 100);
            }
        }
    }

    /**
     * Runs on a pool thread. The timestamp and result are always written, even when the query
     * fails and the list stays empty, so the polling callback finds a matching result and stops
     * rescheduling.
     */
    private void queryStatusCount(String currtime, int rowCount, QFBuilder builder, Object queryUtils) {
        List<TaskReportStatusDto> statusList = new LinkedList<>();
        if (rowCount >= 0) {
            try {
                DataSet ds = this.queryBySql("id,ls_taskstate,task.deadline",
                        builder.toArray(),
                        null, -1);
                try (DataSet cursor = ds) {
                    while (cursor != null && cursor.hasNext()) {
                        TaskReportStatusDto dto = new TaskReportStatusDto();
                        Row row = cursor.next();
                        dto.setTaskState(row.getString("ls_taskstate"));
                        dto.setEndDate(row.getDate("taskdeadline"));
                        statusList.add(dto);
                    }
                }
            } catch (Throwable e) {
                log1.error(e);
            }
        }
        this.getPageCache().put("resultStatusCountTime", currtime);
        this.getPageCache().put("resultStatusCount",
                JSONUtils.toString(BgTaskExecuteHelper.getStateCountMap(statusList, LAB_KEYS)));
    }

    /**
     * Assigns aliases A, B, C… in first-seen order. Names are lowercased, so "T_X" and "t_x" share
     * one alias. For example, "T_A", "t_b", "T_a" map to A, B, A. The alias character is 'A' plus
     * the current map size.
     */
    private String getTableAlias(String tableName, Map<String, String> tableFlag) {
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(tableName)) {
            return "";
        }
        tableName = tableName.toLowerCase();
        if (!tableFlag.containsKey(tableName)) {
            tableFlag.put(tableName, String.valueOf((char) ('A' + tableFlag.size())));
        }
        return tableFlag.get(tableName);
    }

    private DataSet queryBySql(String selectFields, QFilter[] filters, String orderBy, int top) {
        return this.queryBySql(selectFields, filters, orderBy, null, top, false);
    }

    @Override
    public boolean isAsyncInit() {
        return !this.isSupervisorView();
    }

    /**
     * groupBy defaults to null and isSupervisorPage to false. A top of -1 is passed through to
     * buildSql unchanged.
     */
    private DataSet queryBySql(String selectFields, QFilter[] filters, String orderBy,
                               String groupBy, int top, boolean isSupervisorPage) {
        return this.queryBySql(selectFields, filters, orderBy, groupBy, top, isSupervisorPage, null, null);
    }

    private DataSet queryBySql(String selectFields, QFilter[] filters, String orderBy,
                               String groupBy, int top, boolean isSupervisorPage,
                               Long queryId, String insertFields) {
        SqlBuilder sql = this.buildSql(selectFields, filters, orderBy, groupBy, top, queryId, insertFields);
        return DB.queryDataSet("queryBySql", BgBaseConstant.epm, sql);
    }

}
