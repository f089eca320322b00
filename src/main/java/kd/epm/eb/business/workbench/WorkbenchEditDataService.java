package kd.epm.eb.business.workbench;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the report workbench reads of the reports it edits (eb_reportprocess).
 */
public class WorkbenchEditDataService {
    private static final WorkbenchEditDataService INSTANCE = new WorkbenchEditDataService();

    public static WorkbenchEditDataService getInstance() {
        return INSTANCE;
    }

    /** Report id -> its status. */
    public Map<Long, String> queryReportProcessStatus(Set<Long> reportIds) {
        Map<Long, String> result = new HashMap<>(16);
        if (reportIds == null || reportIds.isEmpty()) {
            return result;
        }
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,status",
                new QFilter("id", "in", reportIds).toArray())) {
            result.put(report.getLong("id"), report.getString("status"));
        }
        return result;
    }
}
