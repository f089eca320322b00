/*
 * Reads the status of budget report instances (eb_reportprocess) straight from the database
 * through one stateless shared instance. getProcessStatusStr is the base lookup. Both
 * getProcessStatus overloads turn its string into an int. getProcessOtherInfos reads many
 * instances in one query and adds the bill each one belongs to.
 */
package kd.epm.eb.common.approveBill;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审批中编制实例状态的查询
 */
public class ApproveBillQuery {
    private static final ApproveBillQuery INSTANCE = new ApproveBillQuery();

    public static ApproveBillQuery getInstance() {
        return INSTANCE;
    }

    /** 编制实例的状态（eb_reportprocess.status）；没有实例时为 null */
    public String getProcessStatusStr(Long reportProcessId, Long approveBillId) {
        // Null and 0 both mean there is no instance, so no query runs.
        if (reportProcessId == null || reportProcessId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("id", "=", reportProcessId);
        if (approveBillId != null && approveBillId != 0L) {
            // 在审批单中打开时，实例须属于该单
            filter.and(new QFilter("approvebill", "=", approveBillId));
        }
        DynamicObject row = QueryServiceHelper.queryOne("eb_reportprocess", "status", filter.toArray());
        // If the instance is not in the given bill, the lookup retries by id alone, so a status
        // still comes back for an instance outside that bill.
        if (row == null && approveBillId != null && approveBillId != 0L) {
            row = QueryServiceHelper.queryOne("eb_reportprocess", "status", new QFilter("id", "=", reportProcessId).toArray());
        }
        return row == null ? null : row.getString("status");
    }

    /** 同 getProcessStatusStr，为数字；没有实例或状态时为 -1 */
    public int getProcessStatus(Long reportProcessId, Long approveBillId) {
        String status = getProcessStatusStr(reportProcessId, approveBillId);
        // A null or blank status maps to -1. Otherwise the trimmed text is parsed, so " 2 " gives
        // 2, and a non-numeric status throws NumberFormatException.
        return status == null || status.trim().isEmpty() ? -1 : Integer.parseInt(status.trim());
    }

    public int getProcessStatus(Long reportProcessId) {
        return getProcessStatus(reportProcessId, null);
    }

    /** 各编制实例的“状态!所在审批单 id”（不在单中时只有状态） */
    public Map<Long, String> getProcessOtherInfos(Set<Long> reportProcessIds) {
        Map<Long, String> infos = new HashMap<>(16);
        if (reportProcessIds == null || reportProcessIds.isEmpty()) {
            return infos;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id,status,approvebill", new QFilter("id", "in", reportProcessIds).toArray())) {
            long billId = row.getLong("approvebill");
            // For example, status "1" in bill 100 gives "1!100", and status "1" with no bill (0)
            // gives just "1".
            infos.put(row.getLong("id"), row.getString("status") + (billId == 0L ? "" : "!" + billId));
        }
        return infos;
    }
}
