package kd.epm.eb.common.reportprocess.helper;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.QFBuilder;

/** The task processes (eb_taskprocess) of a task tree and the states of their reports. */
public class BgTaskProcessHelper {

    /**
     * Puts the state of the report of each task process that matches the filters into the map
     * (task process id to the report's state); true when no task process matches, so there is
     * nothing to show.
     */
    public static boolean loadReportProcessStatus(Long modelId, QFBuilder builder, Map<Long, String> reportProcessStatusMap) {
        Set<Long> taskProcessIds = QueryServiceHelper.query("eb_taskprocess", "id", builder.toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
        if (taskProcessIds.isEmpty()) {
            return true;
        }
        Map<Long, Long> reports = ReportProcessUtil.getTaskProcessToReportProcessMap(modelId, taskProcessIds);
        Map<Long, String> states = QueryServiceHelper.query("eb_reportprocess", "id,status",
                new QFilter("id", "in", reports.values()).toArray()).stream()
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("status"), (a, b) -> a));
        for (Map.Entry<Long, Long> entry : reports.entrySet()) {
            String state = states.get(entry.getValue());
            if (state != null) {
                reportProcessStatusMap.put(entry.getKey(), state);
            }
        }
        return false;
    }
}
