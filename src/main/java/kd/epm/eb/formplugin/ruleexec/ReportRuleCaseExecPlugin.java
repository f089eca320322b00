/*
 * Backs a list of rule-case execution records that is narrowed to the model, and to the report
 * process when one is given, both taken from the form's custom parameters. Toolbar clicks do
 * several jobs: they build execution requests from the report's partitions, download detail logs
 * as text files, cancel or delete records, or run a rule case again from a chosen record. Each run
 * hands off to a realtime background job whose form, when closed, refreshes the list through the
 * "jobClose" callback. Deleting and continuing a case waiting for update both need a confirmation
 * step first. The confirmation re-enters through confirmCallBack, and for continue it carries a
 * one-shot page cache flag back into itemClick.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.consumer.JobRuleExecConsumer;
import kd.epm.eb.formplugin.ruleexec.controller.ReportRuleExecController;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A list plugin that registers as item-click listener for the toolbar and as hyperlink listener
 * for the record list. Every event handler routes its exceptions to
 * CommonServiceHelper.dealException, tagged with the handler name, instead of letting them reach
 * the framework.
 */
public class ReportRuleCaseExecPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, so the listeners added below come on top of whatever
        // the parent class registers.
        super.registerListener(e);
        // 注册界面toolbarap
        this.addItemClickListeners("toolbarap");

        // 注册执行记录单据列表
        BillList billlistap = this.getView().getControl("billlistap");
        // Without this registration billListHyperLinkClick would never fire, and a click on a
        // record link would not open its detail logs.
        billlistap.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // Both ids come from the form's custom parameters, so a list opened without them shows
            // records unfiltered at creation time.
            Long reportProcessId = getReportProcessId();
            BillList billlistap = this.getView().getControl("billlistap");
            FilterParameter fp = new FilterParameter();

            // Each id only becomes a filter when IDUtils reports it as non-empty, so a missing or
            // empty id leaves that dimension unconstrained.
            if (IDUtils.isNotEmptyLong(reportProcessId)) {
                QFilter filter = new QFilter("reportprocess", QCP.equals, reportProcessId);
                fp.setFilter(filter);
            }

            // The same FilterParameter receives setFilter for the model as well; setFilter below
            // adds both conditions again on every query, so the list stays scoped either way.
            Long modelId = getModelId();
            if (IDUtils.isNotEmptyLong(modelId)) {
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                fp.setFilter(filter);
            }
            billlistap.setFilterParameter(fp);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs on each list query, including refreshes, so the scoping here persists after
        // refresh() calls made elsewhere in this plugin.
        try {
            super.setFilter(e);
            Long reportProcessId = getReportProcessId();
            if (IDUtils.isNotEmptyLong(reportProcessId)) {
                // Custom filters are appended rather than replaced, so any filters added by
                // super.setFilter stay in force alongside these.
                e.getCustomQFilters().add(new QFilter("reportprocess", QCP.equals, reportProcessId));
            }

            Long modelId = getModelId();
            if (IDUtils.isNotEmptyLong(modelId)) {
                e.getCustomQFilters().add(new QFilter("model", QCP.equals, modelId));
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#setFilter", ex);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        try {
            super.beforeItemClick(evt);
            String itemKey = evt.getItemKey();
            // Only cancel and continue are permission-checked here; execute, download, delete and
            // refresh pass through without this item check.
            switch (itemKey) {
                case "cancel":
                case "btn_continue":
                    // The check is made against the eb_ruleexeccaselist entity with a fixed
                    // permission item id. Any exception it raises is caught below and handled by
                    // dealException.
                    checkItemPermission("eb_ruleexeccaselist", "4730fc9f000019ae");
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#beforeItemClick", e);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKey = evt.getItemKey();
            switch (itemKey) {
                case "execute":
                    ReportEditHelper reportEditHelper = new ReportEditHelper(this.getView());
                    // Maps dimension and partition keys to view ids for the whole report. Below it
                    // is searched per dimension to find the view that applies inside one
                    // partition.
                    Map<String, Long> reportDimViews = reportEditHelper.getSpreadManager().getDimemsionViews(); // 所有维度视图关系
                    // <分区:<维度:成员编码>>
                    Map<String, Map<String, Set<String>>> areaDimMemMap = reportEditHelper.getAllMemberWithArea(true);
                    // One request is built per partition, so the capacity equals the partition
                    // count; with no partitions an empty list goes to the controller.
                    List<ReportRuleExecRequest> ruleExecRequests = Lists.newArrayListWithCapacity(areaDimMemMap.size());
                    for (Map.Entry<String, Map<String, Set<String>>> entry : areaDimMemMap.entrySet()) {
                        String partition = entry.getKey();
                        Map<String, Set<String>> memberMap = entry.getValue();

                        Map<String, Long> partitionViews = new HashMap<>(16); // <维度:视图ID>
                        // A partition key holding "@" is treated as a row partition and a column
                        // partition joined together. For example "R1@C1" gives rowP "R1" and colP
                        // "C1".
                        if (StringUtils.contains(partition, "@")) {
                            String[] split = StringUtils.split(partition, "@");
                            String rowP = split[0];
                            String colP = split[1];
                            for (String dimNumber : memberMap.keySet()) {
                                // The row partition's view wins; the column partition is consulted
                                // only when the row lookup returns null, and a dimension found in
                                // neither is stored with a null view id.
                                Long viewId = DimensionViewServiceHelper.getViewId(reportDimViews, dimNumber, rowP);
                                if (viewId == null) {
                                    viewId = DimensionViewServiceHelper.getViewId(reportDimViews, dimNumber, colP);
                                }
                                partitionViews.put(dimNumber, viewId);
                            }
                        } else {
                            for (String dimNumber : memberMap.keySet()) {
                                // A plain partition key is looked up directly, one view per
                                // dimension in that partition's member map.
                                Long viewId = DimensionViewServiceHelper.getViewId(reportDimViews, dimNumber, partition);
                                partitionViews.put(dimNumber, viewId);
                            }
                        }
                        ReportRuleExecRequest reportRuleExecRequest = new ReportRuleExecRequest();
                        // Every request carries the same model, business model, report process,
                        // entity and template taken from the form parameters; only the view map
                        // and member map differ per partition.
                        reportRuleExecRequest.setModelId(this.getModelId());
                        reportRuleExecRequest.setBizModelId(this.getBizModelId());
                        reportRuleExecRequest.setReportProcessId(this.getReportProcessId());
                        reportRuleExecRequest.setEntityId(this.getEntityId());
                        reportRuleExecRequest.setTemplate(this.getTemplate());
                        reportRuleExecRequest.setViewMap(partitionViews);
                        reportRuleExecRequest.setExecMemberMap(memberMap);
                        ruleExecRequests.add(reportRuleExecRequest);
                    }
                    // The controller answers with a string map. A "status" of "failed" comes with
                    // a "msg", and any other outcome must carry the "logid" that the background
                    // job below is bound to.
                    Map<String, String> result = ReportRuleExecController.getInstance().execRuleCase(ruleExecRequests, this.getView(), new CloseCallBack());

                    if ("failed".equals(result.get("status"))) {
                        this.getView().showErrorNotification(result.get("msg"));
                        return;
                    }
                    // The job only receives the log id as a parameter; the task class named in
                    // createJobInfo is what carries out the run for that log.
                    JobInfo jobInfo = this.createJobInfo(result.get("logid"));
                    JobFormInfo jobFormInfo = this.createJobFormInfo(jobInfo);
                    JobForm.dispatch(jobFormInfo, this.getView());
                    break;
                case "download":
                    BillList billlist = this.getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                    // Multiple rows are allowed; each selected record is downloaded separately
                    // below, so several file downloads can be triggered by one click.
                    if (selectedRows == null || selectedRows.size() < 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","ExecuteRecordPlugin_0", "epm-eb-formplugin"));
                        return;
                    }

                    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    // Full objects are loaded because downloadLog needs each record's id and
                    // traceid, which the selected-row keys alone do not provide.
                    DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, billlist.getEntityType());
                    for (DynamicObject dynamicObject : load) {
                        downloadLog(dynamicObject);
                    }
                    break;
                case "cancel":
                    BillList billlistap = this.getView().getControl("billlistap");
                    selectedRows = billlistap.getSelectedRows();
                    if (CollectionUtils.isEmpty(selectedRows)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的执行记录。", "RuleCase_0", "epm-eb-formplugin"));
                        return;
                    }

                    primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    // Primary keys are cast straight to Long, so this relies on the execution log
                    // entity using Long ids; a set also drops duplicate keys.
                    Set<Long> collect = Arrays.stream(primaryKeyValues).map(v -> (Long) v).collect(Collectors.toSet());
                    RuleExecLogService.getInstance().cancelTaskLogs(collect);

                    // The operation log is written and success is shown right after cancelTaskLogs
                    // returns; any exception from that call skips both and goes to dealException.
                    writeLog("cancel", new MultiLangEnumBridge("取消执行", "ExecuteRuleServiceImpl_12", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("取消执行成功", "ExecuteRecordPlugin_2", "epm-eb-formplugin"));
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "DecomposeTaskPlugin_14", "epm-eb-formplugin"));
                    billlistap = this.getView().getControl("billlistap");
                    billlistap.refresh();
                    break;
                case "delete":
                    billlistap = this.getView().getControl("billlistap");
                    selectedRows = billlistap.getSelectedRows();
                    if (CollectionUtils.isEmpty(selectedRows)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的执行记录。", "RuleCase_0", "epm-eb-formplugin"));
                        return;
                    }
                    primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    // Only the status field is fetched, for all selected ids in one query, to vet
                    // them before the user is asked to confirm.
                    DynamicObjectCollection dojColl = QueryServiceHelper.query("eb_ruleexeccaselog", "status", new QFilter("id", QCP.in, primaryKeyValues).toArray());
                    for (DynamicObject doj : dojColl) {
                        String status = doj.getString("status");
                        // A record that is executing, queued or being cancelled blocks the whole
                        // delete. The thrown exception is caught by the outer handler, so no
                        // confirmation is shown and nothing is deleted.
                        if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equals(status) || ReportRuleExecStatusEnum.QUEUE.getCode().equals(status)
                                || ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode().equals(status)) {
                            throw new KDBizException(ResManager.loadKDString("不允许删除正在执行或排队中的的执行记录。", "RuleCase_1", "epm-eb-formplugin"));
                        }
                    }

                    // The actual deletion happens in confirmCallBack under the "delete" callback
                    // id, and it re-reads the list selection at that point.
                    this.getView().showConfirm(ResManager.loadKDString("确认删除数据？", "RpaEntityRefListPlugin_4", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete", this));
                    break;
                case "refresh":
                    billlistap = (BillList) this.getView().getControl("billlistap");
                    // Clearing the selection before refreshing keeps later toolbar actions from
                    // acting on rows that may no longer be present.
                    billlistap.clearSelection();
                    billlistap.refresh();
                    break;
                case "btn_continue":
                    // The flag is read and removed at once, so a Yes from the update prompt allows
                    // exactly one pass through this branch; a later plain click prompts again.
                    boolean updateConfirmed = "true".equals(this.getPageCache().get("barExecConfirmed"));
                    this.getPageCache().remove("barExecConfirmed");
                    BillList billList = this.getControl("billlistap");
                    Object[] billListPk = billList.getSelectedRows().getPrimaryKeyValues();
                    // Continue works on exactly one record. Zero or several selected rows only
                    // show a tip.
                    if (billListPk == null || billListPk.length != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "BgAvailBalanceListPlugin_3", "epm-eb-formplugin"));
                        return;
                    }
                    DynamicObject logDoj = BusinessDataServiceHelper.loadSingle(billListPk[0], billList.getEntityType());
                    // The log's case field is expected in the "number-name" form written by
                    // createJonLog below. Taking the text before the first "-" recovers the
                    // number, e.g. "C001-Sales" gives "C001".
                    String caseNumber = logDoj.getString("case");
                    caseNumber = StringUtils.substringBefore(caseNumber, "-");

                    // Case numbers are looked up within the current model only, so a same-numbered
                    // case in another model is never picked.
                    QFilter caseFilter = new QFilter("model", QCP.equals, this.getModelId());
                    caseFilter.and("number", QCP.equals, caseNumber);
                    DynamicObject caseOne = QueryServiceHelper.queryOne("eb_ruleexeccase", "id", caseFilter.toArray());
                    if (caseOne == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("规则方案不存在。", "bizRuleGroupListPlugin_44", "epm-eb-formplugin"));
                        return;
                    }
                    // The lightweight query only proves existence and yields the id; the full
                    // entity is loaded because updateCaseEntity and RuleCase.of need all of its
                    // fields.
                    DynamicObject caseDoj = BusinessDataServiceHelper.loadSingle(caseOne.getLong("id"), "eb_ruleexeccase");
                    CaseUpdateStatusEnum updatestatus = CaseUpdateStatusEnum.getStatusByCode(caseDoj.getString("updatestatus"));
                    // Cases still staging, updating or failed to update cannot run; a case waiting
                    // for update asks first and, on Yes, is continued again from confirmCallBack
                    // under the "barExec" callback id.
                    if (CaseUpdateStatusEnum.STAGING == updatestatus || CaseUpdateStatusEnum.UPDATE_ING == updatestatus || CaseUpdateStatusEnum.UPDATE_FAIL == updatestatus) {
                        this.getView().showTipNotification(ResManager.loadKDString("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。", "bizRuleGroupListPlugin_42", "epm-eb-formplugin"));
                        return;
                    }
                    // When confirmation is still needed the branch stops here, and the case is
                    // only run after confirmCallBack sets the flag and calls itemClick again.
                    if (CaseUpdateStatusEnum.UPDATE_WAIT == updatestatus && !updateConfirmed) {
                        this.getView().showConfirm(ResManager.loadKDString("您选择的行中有待更新状态的方案，请确认是否自动更新。", "DataReleaseSchemeEditPlugin_22", "epm-eb-formplugin"),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("barExec", this));
                        return;
                    }
                    // The new job log is created before submission, so even a failed submit leaves
                    // a log row that the catch block marks as failed.
                    Long logId = RuleExecLogService.getInstance().createJonLog(this.getModelId(), caseDoj.getString("number") + "-" + caseDoj.getString("name"));
                    //提交线程池执行方案
                    try {
                        // The case entity is refreshed through updateCaseEntity before it is
                        // wrapped, so a case confirmed for update runs with its updated content.
                        DynamicObject _doj = RuleCaseService.getInstance().updateCaseEntity(caseDoj);
                        RuleExecCommand ruleExecCommand = new RuleExecCommand();
                        ruleExecCommand.setRuleCase(RuleCase.of(_doj, true, null));
                        ruleExecCommand.setTaskLogId(logId);
                        // The selected record's id is passed as the continue log id, linking this
                        // run to the execution being continued, while the new log id tracks the
                        // run itself.
                        ruleExecCommand.setContinueLogId(logDoj.getLong("id"));
                        JobRuleExecConsumer ruleExecConsumer = new JobRuleExecConsumer(ruleExecCommand);
                        // Submission is asynchronous; success here only means the consumer was
                        // queued on the pool, and the operation log below records that rather than
                        // the rule outcome.
                        EpmThreadPools.ruleCaseExecConsumerThreadPool.submit(ruleExecConsumer);

                        writeLog("executeRule", new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54", "epm-eb-formplugin"),
                                new MultiLangEnumBridge("执行规则方案[%1$s、%2$s]成功。", "BizRuleGroupListPlugin2_59", "epm-eb-formplugin"),
                                new String[]{caseDoj.getString("number"), caseDoj.getString("name")});
                    } catch (Exception e) {
                        // On a submit failure the user is told with the case number, the log is
                        // set to EXEC_FAIL with the exception message, and a failure entry is
                        // written to the operation log.
                        this.getView().showTipNotification(ResManager.loadResFormat("任务%1提交失败，请稍后重试。", "", "epm-eb-formplugin", caseDoj.getString("number")));
                        RuleExecLogService.getInstance().updateExecStatus(logId, null, ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), e.getMessage());
                        writeLog("executeScheme", new MultiLangEnumBridge("执行规则方案", "BizRuleGroupListPlugin2_54", "epm-eb-formplugin"),
                                new MultiLangEnumBridge("执行规则方案“%1$s、%2$s”失败。", "BizRuleGroupListPlugin2_60", "epm-eb-formplugin"),
                                new String[]{caseDoj.getString("number"), caseDoj.getString("name")});
                    }

                    // The job form is dispatched even after a failed submit, so the user still
                    // gets a progress view bound to the log that was just marked failed.
                    jobInfo = this.createJobInfo(logId + "");
                    jobFormInfo = this.createJobFormInfo(jobInfo);
                    JobForm.dispatch(jobFormInfo, this.getView());

                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#itemClick", e);
        }
    }

    private void downloadLog(DynamicObject doj) {
        // Each execution record owns its detail rows through their mainlog field, which holds this
        // id.
        long id = doj.getLong("id");
        String traceid = doj.getString("traceid");
        // Records without a traceid still get a usable file name and message text through the
        // "notraceid" fallback.
        if (StringUtils.isEmpty(traceid)) {
            traceid = "notraceid";
        }
        QFilter qFilter = new QFilter("mainlog", QCP.equals, id);
        DynamicObjectCollection dojColl = QueryServiceHelper.query("eb_rulecaselogdetaill", "detaillog", qFilter.toArray());
        // A record with no detail rows yields only a tip naming the traceid, and no file is
        // produced.
        if (dojColl.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadResFormat("[%1]无明细规则。", "RuleCase_2", "epm-eb-formplugin", traceid));
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject childDoj : dojColl) {
            // Detail logs are joined in query order, one per line with CRLF endings, into a single
            // text body.
            sb.append(childDoj.getString("detaillog")).append("\r\n");
        }

        String fileUrl = createFileUrl(sb.toString(), traceid);
        // The client is told to download the temp file URL; this happens once per record, so
        // several selected rows trigger several downloads.
        this.getClientViewProxy().addAction("download", fileUrl);
        this.getView().showSuccessNotification(ResManager.loadKDString("下载成功。", "RuleCase_3", "epm-eb-formplugin"));
    }

    private IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }


    /**
     * Turns log text into a temporary downloadable file named after the given name with ".txt"
     * appended, and returns the URL from the temp file cache.
     */
    private String createFileUrl(String log, String fileName) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // getBytes() without a charset encodes with the platform default charset, so non-ASCII
            // text in the log depends on the server's setting.
            outStream.write(log.getBytes());
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (Throwable ex) {
            // Any failure while building the stream is rethrown as a KDBizException carrying only
            // the original message.
            throw new KDBizException(ex.getMessage());
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".txt", inStream, 10000);
    }

    /**
     * Wraps the job in a progress form that can run in the background and times out after 3600
     * seconds. It is tied to this page and reports its closing through the "jobClose" callback.
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        String caption = ResManager.loadKDString("规则执行", "RuleCase_4", "epm-eb-formplugin");
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(3600);
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
        // The "jobClose" action id must match the check in closedCallBack, which refreshes the
        // record list once the job form closes.
        jobFormInfo.setCloseCallBack(new CloseCallBack(this, "jobClose"));
        return jobFormInfo;
    }

    //创建job
    private JobInfo createJobInfo(String logId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());

        // 任务类名
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.ruleexec.task.ReportExecRuleTask");

        String jobName = ResManager.loadKDString("等待执行业务规则", "RuleCase_5", "epm-eb-formplugin");
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());

        // Stopping is allowed so the user can halt a long run; timeout and maximum run time are
        // both 3600 seconds.
        jobInfo.setCanStop(true);

        // 任务失败通知
        jobInfo.setFailNotify(true);

        // 任务超时时长，单位：s
        jobInfo.setTimeout(3600);

        // 是否任务超时
        jobInfo.setOverTime(true);

        // 最长执行时长，单位：s
        jobInfo.setExecuteTime(3600);

        // 实时任务
        jobInfo.setJobType(JobType.REALTIME);

        // 运行用户Id
        jobInfo.setRunByUserId(UserUtils.getUserId());

        // 服务端定时任务的应用号配置必须
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());

        // Fail notification is set a second time here with the same value, and success
        // notification is turned on as well.
        jobInfo.setFailNotify(true);

        jobInfo.setSuccessNotify(true);

        // 自定义参数
        Map<String, Object> customParams = new HashMap<>(16);
        // The page, app, form entity type and page hierarchy ids go into the job's parameters
        // along with the log id, so the task has the context it needs without this plugin.
        customParams.put("pageId", this.getView().getPageId());
        customParams.put("appId", getView().getFormShowParameter().getServiceAppId());
        FormConfig formConfig = getView().getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", getView().getFormShowParameter().getPageId());
        customParams.put("rootPageId", this.getView().getFormShowParameter().getRootPageId());
        customParams.put("logId", logId);

        jobInfo.setParams(customParams);
        return jobInfo;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        try {
            super.confirmCallBack(event);
            MessageBoxResult result = event.getResult();
            // Cancel ends handling for every callback. For "barExec", a No answer also does
            // nothing, because that branch requires Yes.
            if (MessageBoxResult.Cancel == result) {
                return;
            }
            String callBackId = event.getCallBackId();
            if ("delete".equals(callBackId)) {
                BillList billlistap = this.getView().getControl("billlistap");
                // The selection is read again at callback time rather than captured when delete
                // was clicked, so the rows deleted are those selected when the user confirms.
                ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
                String entryEntity = billlistap.getEntryEntity();
                QFilter qFilter = new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues());
                // Records are deleted from the list's own entity by id, and then their detail logs
                // in eb_rulecaselogdetaill by mainlog, so no detail rows are left without a
                // parent.
                DeleteServiceHelper.delete(entryEntity, qFilter.toArray());

                QFilter qFilter2 = new QFilter("mainlog", QCP.in, selectedRows.getPrimaryKeyValues());
                DeleteServiceHelper.delete("eb_rulecaselogdetaill", qFilter2.toArray());

                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RuleCase_6", "epm-eb-formplugin"));
                writeLog("delete", new MultiLangEnumBridge("删除", "QingAnalysisDsListPlugin_20", "epm-eb-formplugin"),
                        new MultiLangEnumBridge("删除成功。", "QingAnalysisDsListPlugin_6", "epm-eb-formplugin"));
                billlistap.clearSelection();
                billlistap.refresh();
            } else if ("barExec".equals(callBackId) && MessageBoxResult.Yes == result) {
                // Setting the flag before calling itemClick lets the continue branch skip the
                // update prompt on this second pass, and that branch clears the flag again at
                // once.
                this.getPageCache().put("barExecConfirmed", "true");
                // This is a synthetic click that repeats the whole continue branch, including the
                // selection and case-status checks, against the current selection.
                this.itemClick(new ItemClickEvent(this, "btn_continue", "btn_continue"));
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#confirmCallBack", e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        try {
            super.closedCallBack(event);
            String actionId = event.getActionId();
            // Only the job form's close refreshes the list, so updated execution statuses show
            // once the user leaves the progress view.
            if ("jobClose".equals(actionId)) {
                BillList billlistap = this.getView().getControl("billlistap");
                billlistap.refresh();
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#closedCallBack", e);
        }
    }

    /**
     * Deliberately empty; record links are handled in billListHyperLinkClick instead.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Cancelling the event suppresses the default hyperlink behaviour, so the detail log
            // list below is opened instead.
            args.setCancel(true);
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
            // 展示该执行记录的明细日志列表
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId("bos_list");
            formShowParameter.setBillFormId("eb_rulecaselogdetaill");
            formShowParameter.setParentPageId(this.getView().getPageId());
            // The detail list is narrowed to rows whose mainlog equals the clicked record and
            // ordered by execseq, showing steps in execution order.
            QFilter qFilter = new QFilter("mainlog", QCP.equals, currentRow.getPrimaryKeyValue());
            formShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter), "execseq"));
            // XKMerge decides how the list is placed as a new tab page for this business app
            // before the caption is set and the form is shown.
            XKMerge.setMainNewTabPage(this.getView(), formShowParameter, this.getBizAppId());
            formShowParameter.setCaption(ResManager.loadKDString("规则方案执行日志明细列表", "RuleCase_7", "epm-eb-formplugin"));
            this.getView().showForm(formShowParameter);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportRuleCaseExecPlugin#billListHyperLinkClick", e);
        }
    }

    private Long getReportProcessId() {
        // Every getter below casts a form custom parameter directly, so a parameter passed with
        // another type fails here with a ClassCastException.
        return (Long) this.getFormCustomParam("reportProcessId");
    }

    @Override
    public Long getModelId() {
        return (Long) this.getFormCustomParam("modelId");
    }

    public Long getBizModelId() {
        return (Long) this.getFormCustomParam("bizModelId");
    }

    public String getTemplate() {
        return (String) this.getFormCustomParam("template");
    }

    public Long getEntityId() {
        return (Long) this.getFormCustomParam("entityId");
    }
}
