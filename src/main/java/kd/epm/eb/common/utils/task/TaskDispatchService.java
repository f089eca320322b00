package kd.epm.eb.common.utils.task;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * The orgs tasks are dispatched to (eb_taskdispatchsave: task, taskid, distorg, orgview, executor...),
 * and the task processes a dispatch makes (eb_taskprocess: task, org, template, executors, supervisors
 * in entryentity.supervisor).
 */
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

    /**
     * Refuses a dispatch that would give a task more reports (its templates times its orgs) than the
     * parameter TASK_DISPATCH_PROCESS_COUNT_LIMIT allows (100000 unless set).
     */
    public void checkTaskDispatchProcessCountLimit(Map<Long, Set<Long>> taskOrgIds) {
        int limit = BgParamUtils.loadIntParam("TASK_DISPATCH_PROCESS_COUNT_LIMIT", 100000, 1, Integer.MAX_VALUE);
        for (Map.Entry<Long, Set<Long>> entry : taskOrgIds.entrySet()) {
            DynamicObject task = QueryServiceHelper.queryOne("eb_task", "id,name", new QFilter("id", "=", entry.getKey()).toArray());
            long templates = QueryServiceHelper.query("eb_task", "entryentity.templateid", new QFilter("id", "=", entry.getKey()).toArray())
                    .stream().filter(row -> row.getLong("entryentity.templateid") != 0L).count();
            if (templates * entry.getValue().size() > limit) {
                throw new KDBizException(ResManager.loadResFormat("任务“%1”下达的报表数量超过%2，请缩小下达的组织范围。",
                        "TaskDispatchService_0", "epm-eb-common", task == null ? entry.getKey() : task.getString("name"), limit));
            }
        }
    }

    /** The dispatched task processes of the tasks take the supervisors of their org (org id to supervisor ids). */
    public void updateDispatchedSupervisors(Set<Long> taskIds, Map<Long, Set<Long>> orgSupervisors) {
        if (taskIds == null || taskIds.isEmpty() || orgSupervisors == null || orgSupervisors.isEmpty()) {
            return;
        }
        DynamicObject[] processes = BusinessDataServiceHelper.load("eb_taskprocess", "id,task,org,template,entryentity.supervisor",
                new QFilter("task", "in", taskIds).and(new QFilter("org", "in", orgSupervisors.keySet())).toArray());
        for (DynamicObject process : processes) {
            setSupervisors(process, orgSupervisors.get(TaskDecomposeService.idOf(process.get("org"))));
        }
        SaveServiceHelper.save(processes);
    }

    /** A task process's supervisor rows become the given supervisors. */
    static void setSupervisors(DynamicObject process, Set<Long> supervisorIds) {
        DynamicObjectCollection rows = process.getDynamicObjectCollection("entryentity");
        rows.clear();
        int seq = 1;
        for (Long supervisorId : supervisorIds) {
            DynamicObject row = rows.addNew();
            row.set("supervisor", supervisorId);
            row.set("seq", seq++);
        }
    }
}
