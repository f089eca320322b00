package kd.epm.eb.common.utils.task;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The orgs tasks are dispatched to (eb_taskdispatchsave: task, taskid, distorg, orgview, executor...). */
public class TaskDispatchService {
    private static final TaskDispatchService INSTANCE = new TaskDispatchService();

    public static TaskDispatchService getInstance() {
        return INSTANCE;
    }

    /** The numbers of the orgs the tasks are dispatched to. */
    public Set<String> getTaskDispatchSaveOrgNumbers(Set<Long> taskIds) {
        Set<String> numbers = new LinkedHashSet<>();
        if (taskIds == null || taskIds.isEmpty()) {
            return numbers;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_taskdispatchsave", "distorg.number",
                new QFilter("taskid", "in", taskIds).toArray())) {
            numbers.add(row.getString("distorg.number"));
        }
        return numbers;
    }
}
