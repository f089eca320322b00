package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Approval bills (eb_approvebill: billno, billstatus, handlers = the users who must approve it
 * now) and the reports (eb_reportprocess) they hold through the report's approvebill field; and
 * which reports of a bill each user has read (eb_approve_readrecord: approvebill, reportprocess,
 * user); the reject opinions written on a report of a bill (eb_approverejectopinion: reportprocess,
 * approvebill, hasmodify = the report was saved again since) and the rejections of reports waiting
 * to be dealt with (eb_rejectonreport: reportprocess, srcbill, status "0" while pending).
 */
public class ApproveUtils {
    static final String BILL = "eb_approvebill";
    static final String REPORT = "eb_reportprocess";
    static final String READ_RECORD = "eb_approve_readrecord";
    static final String REJECT_OPINION = "eb_approverejectopinion";
    static final String REJECT_ON_REPORT = "eb_rejectonreport";
    /** Status of a rejection of a report not yet dealt with (as RejectOnReportService keeps it). */
    static final String IN_REJECT = "0";

    private static final ApproveUtils INSTANCE = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Marks the reject opinions written on the report in the bill as answered by a change: the
     * report was saved after it was rejected.
     */
    public void updateRejectOpinionStatus(Long processId, Long billId) {
        if (processId == null || processId == 0L || billId == null || billId == 0L) {
            return;
        }
        DynamicObject[] opinions = BusinessDataServiceHelper.load(REJECT_OPINION, "id,hasmodify",
                new QFilter("reportprocess", "=", processId).and("approvebill", "=", billId).and("hasmodify", "=", Boolean.FALSE).toArray());
        if (opinions.length == 0) {
            return;
        }
        for (DynamicObject opinion : opinions) {
            opinion.set("hasmodify", Boolean.TRUE);
        }
        SaveServiceHelper.save(opinions);
    }

    /** Whether the report was rejected from the bill and the rejection still waits to be dealt with. */
    public boolean isNeedToDealReject(Long processId, Long billId) {
        if (processId == null || billId == null) {
            return false;
        }
        return QueryServiceHelper.exists(REJECT_ON_REPORT, new QFilter("reportprocess", "=", processId)
                .and("srcbill", "=", billId).and("status", "=", IN_REJECT).toArray());
    }

    /** The bill a report is in; null when none. */
    public Long getProcessRefMainApproveBillId(Long processId) {
        Long billId = getProcessRefMainApproveBillIds(Collections.singleton(processId)).get(processId);
        return billId == null || billId == 0L ? null : billId;
    }

    /** Report id -> the bill it is in, for the reports in a bill. */
    public Map<Long, Long> getProcessRefMainApproveBillIds(Collection<Long> processIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (processIds == null || processIds.isEmpty()) {
            return result;
        }
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "id,approvebill", new QFilter("id", "in", processIds).toArray())) {
            long billId = report.getLong("approvebill");
            if (billId != 0L) {
                result.put(report.getLong("id"), billId);
            }
        }
        return result;
    }

    /** The reports in the bills. */
    public Set<Long> getApproveRefReportProcessIds(Collection<Long> billIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "id", new QFilter("approvebill", "in", billIds).toArray())) {
            ids.add(report.getLong("id"));
        }
        return ids;
    }

    /** The reports in the bills. */
    public Set<Long> getApproveReportProcessIds(Set<Long> billIds) {
        return getApproveRefReportProcessIds(billIds);
    }

    /** Report id -> its template. */
    public Map<Long, Long> getProcessRefTemplateInfo(Set<Long> processIds) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "id,template", new QFilter("id", "in", processIds).toArray())) {
            result.put(report.getLong("id"), report.getLong("template"));
        }
        return result;
    }

    /** Report id -> the note it was submitted with, for the reports that have one. */
    public Map<Long, String> getApproveDescMap(Set<Long> processIds) {
        Map<Long, String> result = new HashMap<>(16);
        if (processIds == null || processIds.isEmpty()) {
            return result;
        }
        for (DynamicObject report : QueryServiceHelper.query(REPORT, "id,approvedesc", new QFilter("id", "in", processIds).toArray())) {
            String desc = report.getString("approvedesc");
            if (desc != null && !desc.isEmpty()) {
                result.put(report.getLong("id"), desc);
            }
        }
        return result;
    }

    /** Clears the submit notes of the reports. */
    public void deleteRefApproveDesc(Set<Long> processIds) {
        if (processIds == null || processIds.isEmpty()) {
            return;
        }
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT, "id,approvedesc", new QFilter("id", "in", processIds).toArray());
        for (DynamicObject report : reports) {
            report.set("approvedesc", null);
        }
        SaveServiceHelper.save(reports);
    }

    /** Records that the current user read the report in the bill. */
    public void saveCurApproveBillReadRecord(Long billId, Long processId) {
        if (billId == null || billId == 0L || processId == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("approvebill", "=", billId).and("reportprocess", "=", processId).and("user", "=", userId);
        if (QueryServiceHelper.exists(READ_RECORD, filter.toArray())) {
            return;
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(READ_RECORD);
        record.set("approvebill", billId);
        record.set("reportprocess", processId);
        record.set("user", userId);
        record.set("readtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** Bill id -> the reports of it the user read. */
    public Map<Long, List<Long>> queryUserApproveBillReadRecords(Set<Long> billIds, Long userId) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        for (DynamicObject record : QueryServiceHelper.query(READ_RECORD, "approvebill,reportprocess",
                new QFilter("approvebill", "in", billIds).and("user", "=", userId).toArray())) {
            result.computeIfAbsent(record.getLong("approvebill"), k -> new ArrayList<>()).add(record.getLong("reportprocess"));
        }
        return result;
    }

    /** Bill id -> the names of the users who must approve it now, joined by ";". */
    public Map<String, String> getNextAuditor(Set<String> billIds) {
        Map<String, String> result = new HashMap<>(16);
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(billIds.size());
        billIds.forEach(id -> ids.add(Long.valueOf(id)));
        for (DynamicObject bill : BusinessDataServiceHelper.load(BILL, "id,handlers", new QFilter("id", "in", ids).toArray())) {
            DynamicObjectCollection handlers = bill.getDynamicObjectCollection("handlers");
            List<Long> userIds = new ArrayList<>(handlers.size());
            for (DynamicObject handler : handlers) {
                Object user = handler.get("fbasedataid");
                userIds.add(user instanceof DynamicObject ? ((DynamicObject) user).getLong("id") : handler.getLong("fbasedataid_id"));
            }
            StringBuilder names = new StringBuilder();
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "name", new QFilter("id", "in", userIds).toArray())) {
                names.append(names.length() == 0 ? "" : ";").append(user.getString("name"));
            }
            result.put(bill.getString("id"), names.toString());
        }
        return result;
    }

    /** The name a report of a template shows in a central bill: the template and the organization. */
    public String buildCentralBillRptName(String templateName, String orgName) {
        return orgName == null || orgName.isEmpty() ? templateName : templateName + "(" + orgName + ")";
    }
}
