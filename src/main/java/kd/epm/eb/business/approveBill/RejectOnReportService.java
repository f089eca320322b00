package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * Rejection of single reports of an approve bill (entity eb_rejectonreport: reportprocess,
 * srcbill = the bill the report was rejected from, newbill = the bill it was resubmitted in,
 * status "0" = rejected, "1" = dealt with, msg). A rejected report is resubmitted in a new bill.
 */
public class RejectOnReportService {

    static final String REJECT = "eb_rejectonreport";
    static final String IN_REJECT = "0";
    static final String FINISHED = "1";
    /** Model parameter: rejected reports are resubmitted in a new bill of the new workflow. */
    static final String PARAM_NEW_WORKFLOW = "reject_newworkflow";

    private static final RejectOnReportService INSTANCE = new RejectOnReportService();

    public static RejectOnReportService getInstance() {
        return INSTANCE;
    }

    /** Of the reports, those rejected and not yet dealt with. */
    public Set<Long> getRejectOnReports(Set<Long> processIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REJECT, "reportprocess",
                new QFilter[]{new QFilter("reportprocess", "in", processIds).and("status", "=", IN_REJECT)})) {
            ids.add(row.getLong("reportprocess"));
        }
        return ids;
    }

    /** "template number name" of each report. */
    public Set<String> getRejectReportNames(Set<Long> processIds) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,template.number,template.name",
                new QFilter[]{new QFilter("id", "in", processIds)})) {
            names.add(row.getString("template.number") + " " + row.getString("template.name"));
        }
        return names;
    }

    /** Whether the model resubmits rejected reports through the new workflow. */
    public boolean isMatchNewWorkFlow(Long modelId) {
        String value = ParamServiceHelper.queryParam(PARAM_NEW_WORKFLOW + "_" + modelId,
                ParamServiceHelper.queryParam(PARAM_NEW_WORKFLOW, "false"));
        return Boolean.parseBoolean(value) || "1".equals(value);
    }

    /** Resubmits the rejected reports: one new submitted bill per bill they were rejected from. */
    public void createAndSubmitBills(Set<Long> processIds) {
        Map<Long, Set<Long>> reportsBySrcBill = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(REJECT, "reportprocess,srcbill",
                new QFilter[]{new QFilter("reportprocess", "in", processIds).and("status", "=", IN_REJECT)})) {
            reportsBySrcBill.computeIfAbsent(row.getLong("srcbill"), k -> new LinkedHashSet<>()).add(row.getLong("reportprocess"));
        }
        reportsBySrcBill.forEach((srcBill, reports) -> finish(srcBill, reports, newBill(srcBill, reports, true)));
    }

    /**
     * Makes a new bill (submitted for the operation "submit", else saved) for the rejected reports
     * of each given bill.
     */
    public void createRejectBill(Set<Long> approveBills, Set<Long> processIds, String opKey) {
        for (Long srcBill : approveBills) {
            Set<Long> reports = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(REJECT, "reportprocess", new QFilter[]{
                    new QFilter("srcbill", "=", srcBill).and("reportprocess", "in", processIds).and("status", "=", IN_REJECT)})) {
                reports.add(row.getLong("reportprocess"));
            }
            if (!reports.isEmpty()) {
                finish(srcBill, reports, newBill(srcBill, reports, "submit".equals(opKey)));
            }
        }
    }

    /** Marks the rejections of the reports in the bills as dealt with. */
    public void updateRejectStatus2FinishWithMsg(Set<Long> bills, Set<Long> processIds) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(REJECT, "id,status,msg,dealuser,dealtime", new QFilter[]{
                new QFilter("srcbill", "in", bills).and("reportprocess", "in", processIds).and("status", "=", IN_REJECT)});
        for (DynamicObject row : rows) {
            row.set("status", FINISHED);
            row.set("msg", ResManager.loadKDString("驳回报表已重新提交。", "RejectOnReportService_0", "epm-eb-business"));
            row.set("dealuser", RequestContext.get().getCurrUserId());
            row.set("dealtime", new Date());
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    /** For each bill, the other reports of that bill besides the given ones. */
    public Map<Long, Set<Long>> getSrcBillRptIds(Set<Long> bills, Set<Long> processIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,approvebill",
                new QFilter[]{new QFilter("approvebill", "in", bills)})) {
            if (!processIds.contains(row.getLong("id"))) {
                result.computeIfAbsent(row.getLong("approvebill"), k -> new LinkedHashSet<>()).add(row.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Resubmits the view's current report when it is rejected; returns whether it was (and the
     * caller's own submit is skipped).
     */
    public boolean handleRejectOnReportForSubmit(IFormView view, Long modelId, String processType, boolean batch) {
        String current = view.getPageCache().get("current_report_id");
        if (current == null || current.isEmpty()) {
            return false;
        }
        Set<Long> processIds = new LinkedHashSet<>();
        processIds.add(Long.valueOf(current));
        if (!getRejectOnReports(processIds).containsAll(processIds)) {
            return false;
        }
        if (isMatchNewWorkFlow(modelId)) {
            createAndSubmitBills(processIds);
        } else {
            Map<Long, Set<Long>> bySrc = new HashMap<>(2);
            for (DynamicObject row : QueryServiceHelper.query(REJECT, "srcbill",
                    new QFilter[]{new QFilter("reportprocess", "in", processIds).and("status", "=", IN_REJECT)})) {
                bySrc.computeIfAbsent(row.getLong("srcbill"), k -> new LinkedHashSet<>()).addAll(processIds);
            }
            updateRejectStatus2FinishWithMsg(bySrc.keySet(), processIds);
        }
        view.showSuccessNotification(ResManager.loadKDString("提交成功", "RejectOnReportService_1", "epm-eb-business"));
        return true;
    }

    /**
     * Audits the bills that were made for rejected reports; returns whether the given bills are
     * all such bills (and the caller's own audit is skipped).
     */
    public boolean handleRejectOnReportForAudit(Set<Long> approveIds, Set<Long> processIds) {
        Set<Long> rejectBills = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REJECT, "newbill",
                new QFilter[]{new QFilter("newbill", "in", approveIds)})) {
            rejectBills.add(row.getLong("newbill"));
        }
        if (rejectBills.isEmpty() || !rejectBills.containsAll(approveIds)) {
            return false;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("eb_approvebill", "id,billstatus,auditor,audittime",
                new QFilter[]{new QFilter("id", "in", approveIds)});
        for (DynamicObject bill : bills) {
            bill.set("billstatus", ApproveBillStatus.AUDIT.getNumber());
            bill.set("auditor", RequestContext.get().getCurrUserId());
            bill.set("audittime", new Date());
        }
        SaveServiceHelper.save(bills);
        return true;
    }

    /** A copy of the source bill's header with the given reports, saved or submitted; returns its id. */
    private Object newBill(Long srcBill, Collection<Long> reports, boolean submit) {
        DynamicObject src = BusinessDataServiceHelper.loadSingle(srcBill, "eb_approvebill");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        if (src != null) {
            for (String field : new String[]{"modelid", "bizmodelid", "eborgid", "orgviewid", "dim_period", "dim_version",
                    "dim_datatype", "source", "rptprocesstype", "centraltype"}) {
                bill.set(field, src.get(field));
            }
        }
        bill.set("billno", "RB" + System.currentTimeMillis());
        bill.set("srcbill", srcBill);
        bill.set("billstatus", submit ? ApproveBillStatus.SUBMIT.getNumber() : ApproveBillStatus.SAVE.getNumber());
        bill.set("creater", RequestContext.get().getCurrUserId());
        bill.set("createtime", new Date());
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (Long report : reports) {
            entries.addNew().set("reportprocess", report);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        List<DynamicObject> reportRows = new ArrayList<>();
        for (Long report : reports) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(report, "eb_reportprocess");
            if (row != null) {
                row.set("approvebill", bill.getPkValue());
                reportRows.add(row);
            }
        }
        if (!reportRows.isEmpty()) {
            SaveServiceHelper.save(reportRows.toArray(new DynamicObject[0]));
        }
        return bill.getPkValue();
    }

    private void finish(Long srcBill, Set<Long> reports, Object newBill) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(REJECT, "id,status,newbill,msg", new QFilter[]{
                new QFilter("srcbill", "=", srcBill).and("reportprocess", "in", reports).and("status", "=", IN_REJECT)});
        for (DynamicObject row : rows) {
            row.set("status", FINISHED);
            row.set("newbill", newBill);
            row.set("msg", ResManager.loadKDString("驳回报表已重新提交。", "RejectOnReportService_0", "epm-eb-business"));
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
