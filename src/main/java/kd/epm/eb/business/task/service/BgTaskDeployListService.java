package kd.epm.eb.business.task.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

/**
 * Task packages (eb_tasklist) and their sub tasks (eb_task: tasklist, name, isclosed: the sub task's
 * status, templates in entryentity.templateid, monitor: its controlled operations and pretask: the
 * task they wait for), as the dispatch pages read them; what is dispatched (eb_taskdispatchsave).
 */
public class BgTaskDeployListService {
    static final String TASK = "eb_task";
    static final String TASK_LIST = "eb_tasklist";

    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }

    /** The status of each sub task (eb_task.isclosed), unable when not set. */
    public Map<Long, SubTaskStatusEnum> getSubTasksStatus(Set<Long> taskIds) {
        Map<Long, SubTaskStatusEnum> result = new HashMap<>(16);
        if (taskIds == null || taskIds.isEmpty()) {
            return result;
        }
        for (DynamicObject task : QueryServiceHelper.query(TASK, "id,isclosed", new QFilter("id", "in", taskIds).toArray())) {
            result.put(task.getLong("id"), statusOf(task));
        }
        return result;
    }

    private static SubTaskStatusEnum statusOf(DynamicObject task) {
        SubTaskStatusEnum status = SubTaskStatusEnum.getEnumByValue(task.getString("isclosed"));
        return status == null ? SubTaskStatusEnum.UNABLE : status;
    }

    /** Whether the sub task is not enabled (or gone). */
    public boolean isTaskNotEnable(Long taskId) {
        return getSubTasksStatus(Collections.singleton(taskId)).get(taskId) != SubTaskStatusEnum.ENABLE;
    }

    /** Whether no sub task of the task package is enabled. */
    public boolean isTaskPackageNotExistEnableTask(long taskListId) {
        for (DynamicObject task : QueryServiceHelper.query(TASK, "id,isclosed", new QFilter("tasklist", "=", taskListId).toArray())) {
            if (statusOf(task) == SubTaskStatusEnum.ENABLE) {
                return false;
            }
        }
        return true;
    }

    /** The templates of a sub task. */
    public Set<Long> getSubTaskTemplateIds(Long taskId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(TASK, "entryentity.templateid", new QFilter("id", "=", taskId).toArray())) {
            long templateId = row.getLong("entryentity.templateid");
            if (templateId != 0L) {
                ids.add(templateId);
            }
        }
        return ids;
    }

    /** The task packages of the model that have a sub task that is not "unable" (enabled or closed). */
    public Set<Long> getExistNoUnableTaskPackageIds(Long modelId) {
        Set<Long> packages = new LinkedHashSet<>();
        for (DynamicObject task : QueryServiceHelper.query(TASK, "tasklist,isclosed",
                new QFilter("tasklist.model", "=", modelId).toArray())) {
            if (statusOf(task) != SubTaskStatusEnum.UNABLE) {
                packages.add(task.getLong("tasklist"));
            }
        }
        return packages;
    }

    /** The organization view of a task package; 0 when it has none. */
    public Long getTaskListOrgViewId(long taskListId) {
        DynamicObject list = QueryServiceHelper.queryOne(TASK_LIST, "orgview", new QFilter("id", "=", taskListId).toArray());
        return list == null ? 0L : list.getLong("orgview");
    }

    /** The view a task package shows its organizations in: its own, else 0 (the dimension). */
    public Long getDefaultViewId(Long modelId, Long bizModelId, Long taskListId) {
        DynamicObject list = QueryServiceHelper.queryOne(TASK_LIST, "orgview",
                new QFilter("id", "=", taskListId).and("model", "=", modelId).toArray());
        return list == null ? 0L : list.getLong("orgview");
    }

    /** Names of sub tasks by id. */
    public Map<Long, String> getSubTaskName(Set<Long> taskIds) {
        Map<Long, String> names = new HashMap<>(16);
        if (taskIds == null || taskIds.isEmpty()) {
            return names;
        }
        for (DynamicObject task : QueryServiceHelper.query(TASK, "id,name", new QFilter("id", "in", taskIds).toArray())) {
            names.put(task.getLong("id"), task.getString("name"));
        }
        return names;
    }

    /** The name of the record of the entity; "" when there is none. */
    public String getNameByIdAndEntityName(Long id, String entityName) {
        DynamicObject row = id == null ? null : QueryServiceHelper.queryOne(entityName, "name", new QFilter("id", "=", id).toArray());
        return row == null ? "" : row.getString("name");
    }

    /**
     * Whether the organisation may do the operation on its reports of the tasks: viewing always;
     * editing and submitting only once its task processes of them have started (their preceding
     * tasks done). Null when it may, else the message naming the tasks not started.
     */
    public String checkTaskMonitor(Long modelId, Set<Long> taskIds, ReportOperationEnum reportOperation, Long orgId, Long entityViewId) {
        if (reportOperation == ReportOperationEnum.VIEW || taskIds == null || taskIds.isEmpty() || orgId == null) {
            return null;
        }
        Set<String> notStarted = new LinkedHashSet<>();
        for (DynamicObject taskProcess : QueryServiceHelper.query("eb_taskprocess", "task.name as taskname",
                new QFilter("task", "in", taskIds).and("org", "=", orgId).and("state", "=", BgTaskStateEnum.UNSTARTED.getNumber()).toArray())) {
            notStarted.add(taskProcess.getString("taskname"));
        }
        return notStarted.isEmpty() ? null : ResManager.loadResFormat("任务“%1”未启动，请检查前置任务是否已完成。",
                "BgTaskDeployListService_0", "epm-eb-business", String.join("、", notStarted));
    }

    /** The sub tasks of the task package; only the enabled ones when onlyEnable. */
    public Set<Long> getSubTaskIds(Long modelId, long taskListId, boolean onlyEnable) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject task : QueryServiceHelper.query(TASK, "id,isclosed", new QFilter("tasklist", "=", taskListId).toArray(), "taskseq")) {
            if (!onlyEnable || statusOf(task) == SubTaskStatusEnum.ENABLE) {
                ids.add(task.getLong("id"));
            }
        }
        return ids;
    }

    /** The sub tasks of the task package, with the fields. */
    public DynamicObject[] getSubTaskData(Long modelId, long taskListId, String fields) {
        return BusinessDataServiceHelper.load(TASK, fields, new QFilter("tasklist", "=", taskListId).toArray());
    }

    /** The dispatch status (eb_taskdispatchsave.taskstatus) of each organisation of the sub tasks, keyed "subTaskId_orgId". */
    public Map<String, String> getSubTaskDispatchOrgStatus(Set<Long> subTaskIds) {
        Map<String, String> result = new HashMap<>(16);
        if (subTaskIds == null || subTaskIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_taskdispatchsave", "taskid,distorg,taskstatus",
                new QFilter("taskid", "in", subTaskIds).toArray())) {
            result.put(row.getLong("taskid") + "_" + row.getLong("distorg"), row.getString("taskstatus"));
        }
        return result;
    }

    /**
     * The names of the sub tasks of the package whose task control is half filled in: controlled
     * operations (monitor) without the task they wait for (pretask), or the other way round.
     */
    public Set<String> checkSubTaskMonitorComplete(Long modelId, Long taskListId) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject task : QueryServiceHelper.query(TASK, "name,monitor,pretask", new QFilter("tasklist", "=", taskListId).toArray(), "taskseq")) {
            boolean hasMonitor = task.getString("monitor") != null && !task.getString("monitor").trim().isEmpty();
            if (hasMonitor != (task.getLong("pretask") != 0L)) {
                names.add(task.getString("name"));
            }
        }
        return names;
    }
}
