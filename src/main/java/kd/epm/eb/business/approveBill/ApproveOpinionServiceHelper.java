/*
 * Reads and records the approval opinions of a report process in eb_approveopinion. Each reader
 * builds a QFilter on the report process and hands it to opinions, which queries the rows ordered
 * by recordtime and turns each into an ApproveOpinion. The list read alongside workflow opinions
 * drops any record whose bill number, user and record time match one already shown.
 * saveApproveOpinion writes one row for each report whose bill has an approve record, stamped with
 * the current user and the current time.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.ApproveOpinionNew;
import kd.epm.eb.common.approveBill.Entity.ApproveOpinion;

/**
 * The approval history of reports (entity eb_approveopinion: reportprocess, approvebill, billno,
 * user, username, opname, opcode, opinion, audittype = "local" or "workflow", recordtime, entity,
 * entityview).
 */
public class ApproveOpinionServiceHelper {

    static final String OPINION = "eb_approveopinion";
    /**
     * The audittype value that separates local records from the rest: the readers filter on it
     * with "=" or "!=".
     */
    static final String LOCAL = "local";
    /**
     * The columns opinions reads; entity and entityview are written by saveApproveOpinion but not
     * read back.
     */
    private static final String FIELDS = "id,reportprocess,approvebill,billno,user,username,opname,opcode,opinion,audittype,recordtime";

    private ApproveOpinionServiceHelper() {
    }

    /** The report's opinions recorded by the local approval (without a workflow). */
    public static List<ApproveOpinion> getLocalApproveOpinionListForOld(Long processId) {
        QFilter filter = new QFilter("reportprocess", "=", processId).and("audittype", "=", LOCAL);
        return opinions(filter, null);
    }

    /**
     * The report's opinions recorded outside the workflow on its workflow bills, except those
     * the workflow already shows (same bill, user and time).
     */
    public static List<ApproveOpinion> getApproveOpinionList(Long processId, List<ApproveOpinion> workflowOpinions) {
        // Keys are "billNo|userId|epoch millis", with an empty time part when there is no time,
        // e.g. "B1|7|"; the loop below must build its keys the same way or nothing is dropped.
        Set<String> shown = new HashSet<>();
        if (workflowOpinions != null) {
            for (ApproveOpinion opinion : workflowOpinions) {
                shown.add(opinion.getApproveBillNo() + "|" + opinion.getUserId() + "|"
                        + (opinion.getRecordTime() == null ? "" : opinion.getRecordTime().getTime()));
            }
        }
        QFilter filter = new QFilter("reportprocess", "=", processId).and("audittype", "!=", LOCAL);
        List<ApproveOpinion> list = new ArrayList<>();
        for (ApproveOpinion opinion : opinions(filter, null)) {
            String key = opinion.getApproveBillNo() + "|" + opinion.getUserId() + "|"
                    + (opinion.getRecordTime() == null ? "" : opinion.getRecordTime().getTime());
            if (!shown.contains(key)) {
                list.add(opinion);
            }
        }
        return list;
    }

    /** The report's opinions on the given (central sub) bills, each marked with its bill's central org. */
    public static List<ApproveOpinion> getApproveOpinionList(Long processId, Map<Long, String> billCentralOrgMap) {
        // Passing the map makes opinions fill each opinion's group with the map's value for its
        // bill.
        QFilter filter = new QFilter("reportprocess", "=", processId).and("approvebill", "in", billCentralOrgMap.keySet());
        return opinions(filter, billCentralOrgMap);
    }

    /** The bills of the report that went through the workflow. */
    public static Set<Long> getApproveBIllIdsForWorkflow(Long processId) {
        // Starts from the report's related bills and adds the bills named by its non-local
        // opinions, skipping 0, which means the row has no bill.
        Set<Long> ids = new HashSet<>(ViewFlowChartHelper.getReportRelBills(processId));
        for (DynamicObject row : QueryServiceHelper.query(OPINION, "approvebill",
                new QFilter[]{new QFilter("reportprocess", "=", processId).and("audittype", "!=", LOCAL)})) {
            if (row.getLong("approvebill") != 0L) {
                ids.add(row.getLong("approvebill"));
            }
        }
        // Only the bills that isWorkflowApprove accepts are kept, whichever source they came from.
        ids.removeIf(id -> !ApproveBillServiceHelper.isWorkflowApprove(id));
        return ids;
    }

    /** Records one opinion per report: the report's bill and that bill's approve record, under the operation name. */
    public static void saveApproveOpinion(Map<Long, Long> reportBillMap, Map<Long, ApproveOpinionNew> approveRecordMap, LocaleString opName) {
        List<DynamicObject> rows = new ArrayList<>(reportBillMap.size());
        // Read once, so every row saved in this call shares the same user.
        long userId = RequestContext.get().getCurrUserId();
        for (Map.Entry<Long, Long> entry : reportBillMap.entrySet()) {
            // The record is looked up by the report's bill id (the map's value), not by the report
            // id; reports whose bill has no record get no row.
            ApproveOpinionNew record = approveRecordMap.get(entry.getValue());
            if (record == null) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(OPINION);
            row.set("reportprocess", entry.getKey());
            row.set("approvebill", entry.getValue());
            // These values are taken from the record by property name through ApproveBeans.field.
            row.set("billno", ApproveBeans.field(record, "approveBillNo"));
            row.set("entity", ApproveBeans.field(record, "entityId"));
            row.set("entityview", ApproveBeans.field(record, "entityViewId"));
            row.set("opcode", ApproveBeans.field(record, "opCode"));
            row.set("audittype", ApproveBeans.field(record, "auditType"));
            // A null operation name leaves opname empty rather than failing.
            row.set("opname", opName == null ? null : opName.getLocaleValue());
            row.set("user", userId);
            row.set("username", RequestContext.get().getUserName());
            row.set("recordtime", new Date());
            rows.add(row);
        }
        // No save call is made when no report had a record.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static List<ApproveOpinion> opinions(QFilter filter, Map<Long, String> centralOrgNames) {
        List<ApproveOpinion> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(OPINION, FIELDS, new QFilter[]{filter}, "recordtime")) {
            // The keys are ApproveOpinion's property names, so the JSON round trip below maps the
            // columns onto the bean; SupportNonPublicField lets it fill fields that are not
            // public.
            Map<String, Object> values = new HashMap<>(12);
            values.put("approveBillId", row.getLong("approvebill"));
            values.put("approveBillNo", row.getString("billno"));
            values.put("userId", row.getLong("user"));
            values.put("userName", row.getString("username"));
            values.put("opName", row.getString("opname"));
            values.put("approveOpinion", row.getString("opinion"));
            values.put("auditType", row.getString("audittype"));
            Date time = row.getDate("recordtime");
            // The time is stored as epoch milliseconds, or null when the row has none.
            values.put("recordTime", time == null ? null : time.getTime());
            // group is only set when a map was given; for a bill missing from the map it is null.
            if (centralOrgNames != null) {
                values.put("group", centralOrgNames.get(row.getLong("approvebill")));
            }
            list.add(JSON.parseObject(JSON.toJSONString(values), ApproveOpinion.class, Feature.SupportNonPublicField));
        }
        return list;
    }
}
