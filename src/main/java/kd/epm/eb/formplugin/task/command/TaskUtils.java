package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * The task packs (eb_tasklist) and tasks (eb_task) that the task pages list. The execution page
 * leaves out disabled tasks; an approval bill shows the tasks of its reports whatever their state.
 */
public class TaskUtils {

    private static final String TASK_LIST = "eb_tasklist";
    private static final String TASK = "eb_task";
    private static final String TASK_FIELDS = "id,name,number,taskseq,tasklist,tasklist.id,isclosed,begintime,deadline";
    private static final String TASK_LIST_FIELDS = "id,name,number,year,datatype,version";

    /** The ids of the task packs that match the filters. */
    public static List<Object> queryTaskListId(QFBuilder builder) {
        List<Object> ids = new ArrayList<>(16);
        QueryServiceHelper.query(TASK_LIST, "id", builder.toArray()).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /** The ids of the tasks that match the filters (for the execution page, not disabled ones). */
    public static List<Object> queryTaskIds(QFBuilder builder, boolean isApproveBill) {
        List<Object> ids = new ArrayList<>(16);
        QueryServiceHelper.query(TASK, "id", taskFilters(builder, isApproveBill)).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /** The tasks that match the filters (for the execution page, not disabled ones), by id. */
    public static Map<Long, DynamicObject> queryTask(QFBuilder builder, boolean isApproveBill) {
        Map<Long, DynamicObject> tasks = new LinkedHashMap<>(16);
        for (DynamicObject task : QueryServiceHelper.query(TASK, TASK_FIELDS, taskFilters(builder, isApproveBill), "taskseq")) {
            tasks.put(task.getLong("id"), task);
        }
        return tasks;
    }

    /** The task packs that match the filters, by id. */
    public static Map<Long, DynamicObject> queryTaskList(QFBuilder builder) {
        Map<Long, DynamicObject> taskLists = new LinkedHashMap<>(16);
        for (DynamicObject taskList : QueryServiceHelper.query(TASK_LIST, TASK_LIST_FIELDS, builder.toArray())) {
            taskLists.put(taskList.getLong("id"), taskList);
        }
        return taskLists;
    }

    private static QFilter[] taskFilters(QFBuilder builder, boolean isApproveBill) {
        List<QFilter> filters = new ArrayList<>(builder.toList());
        if (!isApproveBill) {
            filters.add(new QFilter("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue()));
        }
        return filters.toArray(new QFilter[0]);
    }
}
