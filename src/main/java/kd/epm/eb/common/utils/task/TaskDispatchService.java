package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
import kd.epm.eb.common.dispatchtask.context.BaseTaskDispatchContext;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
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

    /**
     * The organisations decomposed (eb_taskdecompose_entity, dispatched) from the given dispatched
     * organisations: per sub task, each decomposed organisation to the dispatched one its
     * decomposition started from (the root record of its chain of parentdecompose).
     */
    public Map<Long, Map<Long, Long>> getTaskDecomposeDispatchedRootOrg(Set<Long> subTaskIds, Set<Long> orgIds, Long modelId) {
        Map<Long, Map<Long, Long>> result = new HashMap<>(16);
        if (subTaskIds == null || subTaskIds.isEmpty() || orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> records = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(TaskDecomposeService.ENTITY, "id,task,org,parentdecompose,status",
                new QFilter("task", "in", subTaskIds).and(new QFilter("model", "=", modelId)).toArray())) {
            records.put(row.getLong("id"), row);
        }
        for (DynamicObject record : records.values()) {
            if (record.getLong("parentdecompose") == 0L || !TaskDecomposeStatus.DECOMPOSED.getValue().equals(record.getString("status"))) {
                continue;
            }
            DynamicObject root = record;
            Set<Long> seen = new LinkedHashSet<>();
            while (root.getLong("parentdecompose") != 0L && seen.add(root.getLong("id")) && records.containsKey(root.getLong("parentdecompose"))) {
                root = records.get(root.getLong("parentdecompose"));
            }
            if (orgIds.contains(root.getLong("org")) && root.getLong("org") != record.getLong("org")) {
                result.computeIfAbsent(record.getLong("task"), k -> new LinkedHashMap<>()).put(record.getLong("org"), root.getLong("org"));
            }
        }
        return result;
    }

    /**
     * The report processes that dispatching the sub tasks to the organisations gives: in the task
     * package's model, organisation view, year, data type and version, each template of each sub
     * task for each organisation.
     */
    public List<BaseRptProcessRequest> createReportProcess(BaseTaskDispatchContext context, Set<Long> subTaskIds, Set<Long> orgIds) {
        if (subTaskIds == null || orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Long> templateIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_task", "entryentity.templateid", new QFilter("id", "in", subTaskIds).toArray())) {
            if (row.getLong("entryentity.templateid") != 0L) {
                templateIds.add(row.getLong("entryentity.templateid"));
            }
        }
        List<TemplateEntityDto> dtos = new ArrayList<>(templateIds.size() * orgIds.size());
        for (Long templateId : templateIds) {
            for (Long orgId : orgIds) {
                dtos.add(new TemplateEntityDto(templateId, orgId));
            }
        }
        List<BaseRptProcessRequest> requests = new ArrayList<>(1);
        requests.add(new BaseRptProcessRequest(context.getModelId(), context.getOrgViewId(), context.getYearId(),
                context.getDataTypeId(), context.getVersionId(), dtos));
        return requests;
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
