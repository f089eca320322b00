package kd.epm.eb.business.taskflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * The flow of tasks: a task of an organisation starts once its preceding tasks are done; until
 * then its task process (eb_taskprocess) is not started and the organisation's reports of it are
 * locked.
 */
public class TaskFlowServiceHelper {

    /** The message page of the task flow, from which task pages are opened. */
    private static final String TASK_FLOW_MSG = "eb_taskflow_msg";

    /** Whether the page was opened from a message of the task flow. */
    public static boolean isTaskFlow(IFormView view) {
        IFormView parentView = view == null ? null : view.getParentView();
        return parentView != null && TASK_FLOW_MSG.equals(parentView.getFormShowParameter().getFormId());
    }

    /**
     * The reports (eb_reportprocess ids) locked because the task process of their organisation and
     * template, in their year, data type and version, has not started: organisation id to its
     * locked reports.
     */
    public static Map<Long, Set<Long>> getLockedOrgIds(Set<Long> reportProcessIds) {
        Map<Long, Set<Long>> locked = new HashMap<>(16);
        if (reportProcessIds == null || reportProcessIds.isEmpty()) {
            return locked;
        }
        Map<String, Long> reportByKey = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,entity,template,period,datatype,version",
                new QFilter("id", "in", reportProcessIds).toArray())) {
            orgIds.add(report.getLong("entity"));
            reportByKey.put(key(report.getLong("entity"), report.getLong("template"), report.getLong("period"),
                    report.getLong("datatype"), report.getLong("version")), report.getLong("id"));
        }
        for (DynamicObject taskProcess : QueryServiceHelper.query("eb_taskprocess",
                "org,template,task.tasklist.year as year,task.tasklist.datatype as datatype,task.tasklist.version as version",
                new QFilter("org", "in", orgIds).and("state", "=", BgTaskStateEnum.UNSTARTED.getNumber()).toArray())) {
            Long reportId = reportByKey.get(key(taskProcess.getLong("org"), taskProcess.getLong("template"), taskProcess.getLong("year"),
                    taskProcess.getLong("datatype"), taskProcess.getLong("version")));
            if (reportId != null) {
                locked.computeIfAbsent(taskProcess.getLong("org"), k -> new LinkedHashSet<>()).add(reportId);
            }
        }
        return locked;
    }

    private static String key(long orgId, long templateId, long periodId, long dataTypeId, long versionId) {
        return orgId + "#" + templateId + "#" + periodId + "#" + dataTypeId + "#" + versionId;
    }
}
