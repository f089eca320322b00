package kd.epm.eb.business.approveBill;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The approve bills a report is in, for showing the approval flow chart: the report's current
 * bill (eb_reportprocess.approvebill) and every bill that lists the report in its entries
 * (eb_approvebill.entryentity.reportprocess).
 */
public class ViewFlowChartHelper {

    private ViewFlowChartHelper() {
    }

    /** The approve bills of one report. */
    public static Set<Long> getReportRelBills(Long reportProcessId) {
        Set<Long> bills = getReportRelBillMap(Collections.singleton(reportProcessId)).get(reportProcessId);
        return bills == null ? new LinkedHashSet<>() : bills;
    }

    /** Report id to its approve bills, for the reports that are in any bill. */
    public static Map<Long, Set<Long>> getReportRelBillMap(Set<Long> reportProcessIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (reportProcessIds == null || reportProcessIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,approvebill",
                new QFilter[]{new QFilter("id", "in", reportProcessIds)})) {
            long billId = row.getLong("approvebill");
            if (billId != 0L) {
                result.computeIfAbsent(row.getLong("id"), k -> new LinkedHashSet<>()).add(billId);
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_approvebill", "id,entryentity.reportprocess",
                new QFilter[]{new QFilter("entryentity.reportprocess", "in", reportProcessIds)})) {
            long reportId = row.getLong("entryentity.reportprocess");
            if (reportProcessIds.contains(reportId)) {
                result.computeIfAbsent(reportId, k -> new LinkedHashSet<>()).add(row.getLong("id"));
            }
        }
        return result;
    }
}
