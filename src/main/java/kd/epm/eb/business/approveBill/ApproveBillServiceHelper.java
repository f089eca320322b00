package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.AuditTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;

/**
 * Approve bills (eb_approvebill) of reports (eb_reportprocess.approvebill): the bills of a report,
 * sub bills, the parent org's bills, and the locks a local approval puts on dimension members
 * (eb_approvebill_lock: approvebill, dimension, member).
 */
public class ApproveBillServiceHelper {

    static final String BILL = "eb_approvebill";
    static final String LOCK = "eb_approvebill_lock";

    private ApproveBillServiceHelper() {
    }

    /** Whether the bill is approved through the workflow (not by the local approval). */
    public static boolean isWorkflowApprove(Long billId) {
        if (billId == null || billId == 0L) {
            return false;
        }
        if (WorkflowServiceHelper.inProcess(String.valueOf(billId))) {
            return true;
        }
        DynamicObject bill = QueryServiceHelper.queryOne(BILL, "id,audittype", new QFilter[]{new QFilter("id", "=", billId)});
        return bill != null && AuditTypeEnum.WORKFLOW.getType().equals(bill.getString("audittype"));
    }

    /** The bills of a type (normal, central main or child) that hold the report. */
    public static Set<Long> getReportBillMap(long reportProcessId, CentralBillType type) {
        Set<Long> related = ViewFlowChartHelper.getReportRelBills(reportProcessId);
        Set<Long> bills = new LinkedHashSet<>();
        if (related.isEmpty()) {
            return bills;
        }
        for (DynamicObject bill : QueryServiceHelper.query(BILL, "id,centraltype", new QFilter[]{new QFilter("id", "in", related)})) {
            String centralType = bill.getString("centraltype");
            boolean normal = centralType == null || centralType.isEmpty() || CentralBillType.Normal.getNumber().equals(centralType);
            if (type.getNumber().equals(centralType) || type == CentralBillType.Normal && normal) {
                bills.add(bill.getLong("id"));
            }
        }
        return bills;
    }

    /** Whether any of the bills has central child bills or bills made from it for rejected reports. */
    public static boolean hasSubBills(Set<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return false;
        }
        QFilter filter = new QFilter("parentbill", "in", billIds).or("srcbill", "in", billIds);
        return QueryServiceHelper.exists(BILL, new QFilter[]{filter});
    }

    /**
     * Whether the parent org (in the org view; in the org tree without a view) of any report's org
     * has a submitted or audited bill of the model for the report's period, version and data type.
     */
    public static boolean hasHandledBillsForParentOrg(Set<Long> reportIds, Long modelId, Long orgViewId) {
        if (reportIds == null || reportIds.isEmpty()) {
            return false;
        }
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,entity,period,version,datatype",
                new QFilter[]{new QFilter("id", "in", reportIds)})) {
            long parent = parentOrg(report.getLong("entity"), orgViewId);
            if (parent == 0L) {
                continue;
            }
            QFilter filter = new QFilter("modelid", "=", modelId).and("eborgid", "=", parent)
                    .and("dim_period", "=", report.getLong("period")).and("dim_version", "=", report.getLong("version"))
                    .and("dim_datatype", "=", report.getLong("datatype"))
                    .and("billstatus", "in", Arrays.asList(ApproveBillStatus.SUBMIT.getNumber(), ApproveBillStatus.AUDIT.getNumber()));
            if (QueryServiceHelper.exists(BILL, new QFilter[]{filter})) {
                return true;
            }
        }
        return false;
    }

    private static long parentOrg(long orgId, Long viewId) {
        if (viewId == null || viewId == 0L) {
            return CommitCheck.parentOrg(orgId);
        }
        DynamicObject viewMember = QueryServiceHelper.queryOne("eb_viewmember", "id,parent",
                new QFilter[]{new QFilter("view", "=", viewId).and("memberid", "=", orgId)});
        if (viewMember == null || viewMember.getLong("parent") == 0L) {
            return 0L;
        }
        DynamicObject parent = QueryServiceHelper.queryOne("eb_viewmember", "memberid",
                new QFilter[]{new QFilter("id", "=", viewMember.getLong("parent"))});
        return parent == null ? 0L : parent.getLong("memberid");
    }

    /** Releases the dimension members the local approval of the bills locked. */
    public static void unLockDimMemForLocalApprove(Set<Long> approveIds) {
        if (approveIds != null && !approveIds.isEmpty()) {
            DeleteServiceHelper.delete(LOCK, new QFilter[]{new QFilter("approvebill", "in", approveIds)});
        }
    }

    static List<Long> reportsOfBills(Set<Long> billIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id", new QFilter[]{new QFilter("approvebill", "in", billIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Unaudits reports approved locally: completed reports go back to in progress. */
    public static void unauditReportsForLocal(Set<Long> reportIds) {
        setReportStatus(reportIds, BgTaskStateEnum.COMPLETED, BgTaskStateEnum.UNDERWAY);
    }

    /**
     * Unaudits reports approved through the workflow: the audited bills go back to submitted and
     * their completed reports to in progress.
     */
    public static void unauditReportsForWF(Set<Long> billIds, Set<Long> reportIds) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "id,billstatus",
                new QFilter[]{new QFilter("id", "in", billIds).and("billstatus", "=", ApproveBillStatus.AUDIT.getNumber())});
        for (DynamicObject bill : bills) {
            bill.set("billstatus", ApproveBillStatus.SUBMIT.getNumber());
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
        Set<Long> reports = new LinkedHashSet<>(reportIds == null ? new ArrayList<>() : reportIds);
        reports.addAll(reportsOfBills(billIds));
        setReportStatus(reports, BgTaskStateEnum.COMPLETED, BgTaskStateEnum.UNDERWAY);
    }

    private static void setReportStatus(Set<Long> reportIds, BgTaskStateEnum from, BgTaskStateEnum to) {
        if (reportIds == null || reportIds.isEmpty()) {
            return;
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load("eb_reportprocess", "id,status",
                new QFilter[]{new QFilter("id", "in", reportIds).and("status", "=", from.getNumber())});
        for (DynamicObject report : reports) {
            report.set("status", to.getNumber());
        }
        if (reports.length > 0) {
            SaveServiceHelper.save(reports);
        }
    }
}
