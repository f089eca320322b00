/*
 * Applies a batch of update requests to report records with one load and one save. Requests are
 * indexed by report id, and the matching reports are loaded with only the fields they change. Each
 * report gets the new status when one is given, and its submit entity, submit user and approval
 * bill from the request. All reports are then saved together.
 */
package kd.epm.eb.business.report.reportupdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Changes the status of reports (eb_reportprocess) and who submitted them in which bill.
 */
public class ReportUpdateServiceHelper {
    /**
     * Entity name of the report records.
     */
    static final String REPORT = "eb_reportprocess";

    /**
     * Static helper only; never instantiated.
     */
    private ReportUpdateServiceHelper() {
    }

    /** Applies each request to its report; an id of 0 clears the field. */
    public static void updateReports(List<ReportUpdateRequest> requests) {
        if (requests == null || requests.isEmpty()) {
            return;
        }
        // A capacity of twice the count keeps the map under its default load factor; a later
        // request for the same id replaces an earlier one.
        Map<Long, ReportUpdateRequest> byId = new HashMap<>(requests.size() * 2);
        for (ReportUpdateRequest request : requests) {
            byId.put(request.getReportId(), request);
        }
        // Ids that have no stored record are simply not loaded.
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT, "id,status,submitentity,submituser,approvebill",
                new QFilter("id", "in", new ArrayList<>(byId.keySet())).toArray());
        for (DynamicObject report : reports) {
            ReportUpdateRequest request = byId.get(report.getLong("id"));
            if (request.getReportStatus() != null) {
                report.set("status", request.getReportStatus());
            }
            // Unlike status, these three fields are always written, so a request must carry the
            // current ids to keep them.
            report.set("submitentity", idOrNull(request.getSubmitEntityId()));
            report.set("submituser", idOrNull(request.getSubmitUserId()));
            report.set("approvebill", idOrNull(request.getApproveBillId()));
        }
        SaveServiceHelper.save(reports);
    }

    /**
     * Boxes a nonzero id and maps 0 to null; e.g. 0 gives null and 42 gives 42.
     */
    private static Long idOrNull(long id) {
        return id == 0L ? null : id;
    }
}
