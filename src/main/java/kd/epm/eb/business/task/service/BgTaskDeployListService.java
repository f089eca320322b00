package kd.epm.eb.business.task.service;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Task packages (eb_tasklist) and their sub tasks (eb_task: tasklist, name, isclosed, templates
 * in entryentity.templateid), as the dispatch pages read them.
 */
public class BgTaskDeployListService {
    static final String TASK = "eb_task";
    static final String TASK_LIST = "eb_tasklist";

    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }

    /** Whether the sub task is closed (or gone). */
    public boolean isTaskNotEnable(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK, "id,isclosed", new QFilter("id", "=", taskId).toArray());
        return task == null || task.getBoolean("isclosed");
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

    /** The task packages of the model that have at least one sub task not closed. */
    public Set<Long> getExistNoUnableTaskPackageIds(Long modelId) {
        Set<Long> packages = new LinkedHashSet<>();
        for (DynamicObject task : QueryServiceHelper.query(TASK, "tasklist",
                new QFilter("tasklist.model", "=", modelId).and("isclosed", "=", false).toArray())) {
            packages.add(task.getLong("tasklist"));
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
}
