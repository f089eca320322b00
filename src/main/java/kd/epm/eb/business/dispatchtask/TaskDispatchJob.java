/*
 * Runs one dispatch action in the background. execute restores the context from the base64 job
 * parameter, picks one of four handlers by the context's runtime class, and reports success or the
 * failure text through feedbackCustomdata. The handlers share helpers that write task processes
 * (saveTaskProcesses, updateTaskProcessUsers, setUsers), the root decomposition record and
 * report-process quotes, plus their reverse in cancelReportProcesses. Each helper saves its own
 * records as soon as it has built them.
 */
package kd.epm.eb.business.dispatchtask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.dispatchtask.context.BaseTaskDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskCancelDecomposeDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskCancelDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskDecomposeDispatchContext;
import kd.epm.eb.common.dispatchtask.context.TaskDispatchContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.task.TaskDispatchService;

/**
 * The background job of the dispatch pages (DispatchTaskHelper starts it), by its context:
 * <ul>
 * <li>a dispatch (TaskDispatchContext): the dispatch records (eb_taskorg) are written, the saved
 * rows (eb_taskdispatchsave) become dispatched, each organisation gets a task process
 * (eb_taskprocess) per template of the sub task with the row's executors and supervisors, a root
 * decomposition record (eb_taskdecompose_entity, from which its executors decompose it further) and
 * the report processes of its templates, quoted by the task;</li>
 * <li>its cancel (TaskCancelDispatchContext): all of that is taken back, for the organisations and
 * those decomposed from them;</li>
 * <li>a decompose dispatch (TaskDecomposeDispatchContext): the records become decomposed and their
 * organisations get task and report processes of their templates (the record's, else its parent's,
 * else the sub task's); an organisation decomposed to itself keeps its processes, with the record's users;</li>
 * <li>its cancel (TaskCancelDecomposeDispatchContext): the records are only saved again, the records
 * decomposed from them are deleted, and their processes go (or take back the parent's users).</li>
 * </ul>
 * It gives back {"success": true}, or the message of its failure.
 */
public class TaskDispatchJob extends AbstractTask {
    private static final Log log = LogFactory.getLog(TaskDispatchJob.class);
    /**
     * Entity of decomposition records. Each record names its parent in parentdecompose, where 0
     * marks a root made by dispatch.
     */
    private static final String DECOMPOSE = "eb_taskdecompose_entity";
    /**
     * Entity of task processes; saveTaskProcesses keys them by task, organisation and template.
     */
    private static final String PROCESS = "eb_taskprocess";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Holds "success" and, on failure, "errorMsg"; DispatchTaskHelper.asynTaskCallBack reads
        // these keys back when the job's form closes.
        Map<String, Object> result = new HashMap<>(2);
        try {
            // The parameter is the base64 text that DispatchTaskHelper.getJobFormInfo wrote. A
            // context of any other class matches no branch and is still reported as a success.
            BaseTaskDispatchContext context = SerializationUtils.deSerializeFromBase64((String) params.get(DispatchTaskHelper.CONTEXT));
            if (context instanceof TaskDispatchContext) {
                dispatch((TaskDispatchContext) context);
            } else if (context instanceof TaskCancelDispatchContext) {
                cancelDispatch((TaskCancelDispatchContext) context);
            } else if (context instanceof TaskDecomposeDispatchContext) {
                decomposeDispatch((TaskDecomposeDispatchContext) context);
            } else if (context instanceof TaskCancelDecomposeDispatchContext) {
                cancelDecomposeDispatch((TaskCancelDecomposeDispatchContext) context);
            }
            result.put(DispatchTaskHelper.SUCCESS, true);
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            result.put(DispatchTaskHelper.SUCCESS, false);
            result.put(DispatchTaskHelper.ERROR_MSG, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        // Reached after a success and after a caught failure alike.
        feedbackCustomdata(result);
    }

    private void dispatch(TaskDispatchContext context) {
        Set<Long> subTaskIds = context.getSubTaskIds();
        Set<Long> orgIds = context.getExecuteOrgIds();
        Collection<DynamicObject> records = context.getTaskDispatchRecord().values();
        // Existing dispatch records for every pairing of these sub tasks and organisations are
        // deleted before the context's records are saved. A repeated dispatch therefore replaces
        // them instead of duplicating them.
        DeleteServiceHelper.delete("eb_taskorg", new QFilter("taskid", "in", subTaskIds).and(new QFilter("distorg", "in", orgIds)).toArray());
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // The saved rows are found by sub task id, and also by the package id when the dispatch
        // came from a package entry row.
        Set<Long> rowTaskIds = new HashSet<>(subTaskIds);
        if (context.isTaskPackageEntryRow()) {
            rowTaskIds.add(context.getTaskListId());
        }
        setDispatchStatus(rowTaskIds, orgIds, TaskDispatchStatusEnum.DISPATCHED);
        BgTaskDeployListService deployService = BgTaskDeployListService.getInstance();
        for (DynamicObject record : records) {
            long subTaskId = record.getLong("taskid");
            long orgId = record.getLong("distorg");
            // A record whose own organisation view is 0 uses the context's view.
            long viewId = record.getLong("distorgview") != 0L ? record.getLong("distorgview") : context.getOrgViewId();
            // Executors come from a multi-select field and supervisors from an entry's supervisor
            // column. ids drops zeros and repeats.
            Set<Long> executors = ids(record.getDynamicObjectCollection("executors"), "fbasedataid_id");
            Set<Long> supervisors = ids(record.getDynamicObjectCollection("entryentity"), "supervisor");
            // The same template set drives both the task processes and the report processes, so
            // each task process has a report process for its template.
            Set<Long> templateIds = deployService.getSubTaskTemplateIds(subTaskId);
            saveTaskProcesses(subTaskId, orgId, viewId, templateIds, executors, supervisors);
            saveRootDecompose(context, subTaskId, orgId, viewId, executors, supervisors);
            quoteReportProcesses(context, subTaskId, templateIds, orgId);
        }
    }

    private void cancelDispatch(TaskCancelDispatchContext context) {
        Set<Long> subTaskIds = context.getExecuteSubTaskIds();
        Set<Long> orgIds = context.getOrgIds();
        // Without organisations there is nothing to take back, and nothing is changed.
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("eb_taskorg", new QFilter("taskid", "in", subTaskIds).and(new QFilter("distorg", "in", orgIds)).toArray());
        Set<Long> rowTaskIds = new HashSet<>(subTaskIds);
        // Unlike dispatch, the package id is always added here, so package-level saved rows for
        // these organisations also go back to the saved state.
        rowTaskIds.add(context.getTaskListId());
        setDispatchStatus(rowTaskIds, orgIds, TaskDispatchStatusEnum.SAVE);
        // Per sub task, the keys of the inner map are organisations decomposed from the given
        // ones. They lose their records and processes as well.
        Map<Long, Map<Long, Long>> decomposed = TaskDispatchService.getInstance()
                .getTaskDecomposeDispatchedRootOrg(subTaskIds, orgIds, context.getModelId());
        for (Long subTaskId : subTaskIds) {
            // A fresh set for each sub task, so organisations found under one sub task are not
            // removed under another.
            Set<Long> taskOrgIds = new LinkedHashSet<>(orgIds);
            taskOrgIds.addAll(decomposed.getOrDefault(subTaskId, Collections.emptyMap()).keySet());
            DeleteServiceHelper.delete(DECOMPOSE, new QFilter("task", "=", subTaskId).and(new QFilter("org", "in", taskOrgIds)).toArray());
            // This deletion has no template filter, so every process of these organisations under
            // the sub task is removed, whatever its template.
            DeleteServiceHelper.delete(PROCESS, new QFilter("task", "=", subTaskId).and(new QFilter("org", "in", taskOrgIds)).toArray());
            cancelReportProcesses(context, BgTaskDeployListService.getInstance().getSubTaskTemplateIds(subTaskId), taskOrgIds);
        }
    }

    private void decomposeDispatch(TaskDecomposeDispatchContext context) {
        Long taskId = context.getTaskId();
        // Only the records named by the context are loaded. Their status changes in memory and is
        // saved after the loop.
        DynamicObject[] records = BusinessDataServiceHelper.load(DECOMPOSE, "id,task,org,orgview,templates,executors,supervisors,status,parentdecompose",
                new QFilter("id", "in", context.getNeedDecomposeIds()).toArray());
        for (DynamicObject record : records) {
            record.set("status", TaskDecomposeStatus.DECOMPOSED.getValue());
            long orgId = record.getLong("org");
            Set<Long> templateIds = recordTemplateIds(record, taskId);
            Set<Long> executors = ids(record.getDynamicObjectCollection("executors"), "fbasedataid_id");
            Set<Long> supervisors = ids(record.getDynamicObjectCollection("supervisors"), "fbasedataid_id");
            // For the target organisation, updateTaskProcessUsers only changes processes that
            // already exist for these templates and creates none. Every other organisation gets
            // processes, new or existing, and report quotes.
            if (orgId == context.getToOrgId()) {
                updateTaskProcessUsers(taskId, orgId, templateIds, executors, supervisors);
            } else {
                // Uses the record's own organisation view, not the context's.
                saveTaskProcesses(taskId, orgId, record.getLong("orgview"), templateIds, executors, supervisors);
                quoteReportProcesses(context, taskId, templateIds, orgId);
            }
        }
        // Saved after all processes are written, so a failure inside the loop leaves every
        // record's stored status unchanged.
        SaveServiceHelper.save(records);
    }

    private void cancelDecomposeDispatch(TaskCancelDecomposeDispatchContext context) {
        Long taskId = context.getTaskId();
        // All records of the task are loaded once, so parents and descendants are looked up in
        // memory without further queries.
        Map<Long, DynamicObject> all = new HashMap<>(16);
        for (DynamicObject record : BusinessDataServiceHelper.load(DECOMPOSE, "id,task,org,templates,executors,supervisors,status,parentdecompose",
                new QFilter("task", "=", taskId).toArray())) {
            all.put(record.getLong("id"), record);
        }
        List<DynamicObject> cancelled = new ArrayList<>();
        for (Long id : context.getNeedCancelIds()) {
            DynamicObject record = all.get(id);
            // An id outside this task, or a record that is not currently decomposed, is skipped.
            if (record == null || !TaskDecomposeStatus.DECOMPOSED.getValue().equals(record.getString("status"))) {
                continue;
            }
            // The status changes in memory; all cancelled records are saved together at the end.
            record.set("status", TaskDecomposeStatus.SAVE.getValue());
            cancelled.add(record);
            Set<Long> templateIds = recordTemplateIds(record, taskId);
            long orgId = record.getLong("org");
            Set<Long> orgIds = new LinkedHashSet<>();
            // Walks the in-memory records. For example, with A → B and B → C, cancelling A gives
            // descendants B and C. Their records are deleted and their organisations lose
            // processes, while A stays as a saved record.
            Set<Long> descendants = descendants(all, id);
            for (Long descendant : descendants) {
                orgIds.add(all.get(descendant).getLong("org"));
            }
            DeleteServiceHelper.delete(DECOMPOSE, new QFilter("id", "in", descendants).toArray());
            // For the target organisation the record's own processes stay but take back the
            // parent's users. A root has parentdecompose 0, so it finds no parent and its users
            // are left as they are.
            if (orgId == context.getToOrgId()) {
                DynamicObject parent = all.get(record.getLong("parentdecompose"));
                if (parent != null) {
                    updateTaskProcessUsers(taskId, orgId, templateIds, ids(parent.getDynamicObjectCollection("executors"), "fbasedataid_id"),
                            ids(parent.getDynamicObjectCollection("supervisors"), "fbasedataid_id"));
                }
            } else {
                // Any other organisation loses its processes along with its descendants'
                // organisations.
                orgIds.add(orgId);
            }
            // Removed last, so even when a descendant sits in the target organisation, that
            // organisation's processes are not deleted here.
            orgIds.remove(context.getToOrgId());
            if (!orgIds.isEmpty()) {
                // Unlike cancelDispatch, the deletion is limited to the record's templates.
                DeleteServiceHelper.delete(PROCESS, new QFilter("task", "=", taskId).and(new QFilter("org", "in", orgIds))
                        .and(new QFilter("template", "in", templateIds)).toArray());
                cancelReportProcesses(context, templateIds, orgIds);
            }
        }
        SaveServiceHelper.save(cancelled.toArray(new DynamicObject[0]));
    }

    /** The saved dispatch rows of the tasks and organisations take the status. */
    private void setDispatchStatus(Set<Long> rowTaskIds, Set<Long> orgIds, TaskDispatchStatusEnum status) {
        // Loads the saved rows for every pairing of the tasks and organisations and sets them all
        // to the status. With no match, an empty array is saved.
        DynamicObject[] rows = BusinessDataServiceHelper.load("eb_taskdispatchsave", "id,taskid,distorg,taskstatus",
                new QFilter("taskid", "in", rowTaskIds).and(new QFilter("distorg", "in", orgIds)).toArray());
        for (DynamicObject row : rows) {
            row.set("taskstatus", status.getValue());
        }
        SaveServiceHelper.save(rows);
    }

    /** The task processes of the organisation for the templates of the task: new ones, or existing ones with the users. */
    private void saveTaskProcesses(long taskId, long orgId, long viewId, Set<Long> templateIds, Set<Long> executors, Set<Long> supervisors) {
        // Existing processes are keyed by template; if two share a template, the one loaded later
        // wins.
        Map<Long, DynamicObject> existing = new HashMap<>(16);
        for (DynamicObject process : BusinessDataServiceHelper.load(PROCESS, "id,task,org,template,executors,entryentity.supervisor",
                new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId)).toArray())) {
            existing.put(process.getLong("template"), process);
        }
        List<DynamicObject> processes = new ArrayList<>(templateIds.size());
        // seq counts positions in templateIds, existing processes included. A new process at the
        // third template gets tempseq 3 even if the first two already existed, and existing
        // processes keep their tempseq.
        int seq = 1;
        for (Long templateId : templateIds) {
            DynamicObject process = existing.get(templateId);
            if (process == null) {
                process = BusinessDataServiceHelper.newDynamicObject(PROCESS);
                process.set("task", taskId);
                process.set("org", orgId);
                process.set("orgview", viewId);
                process.set("template", templateId);
                process.set("tempseq", seq);
                // New processes start unprepared; existing ones keep their state.
                process.set("state", BgTaskStateEnum.UNPREPARED.getNumber());
            }
            seq++;
            // Users are replaced, not merged, on new and existing processes alike.
            setUsers(process, executors, supervisors);
            process.set("modifydate", new Date());
            processes.add(process);
        }
        SaveServiceHelper.save(processes.toArray(new DynamicObject[0]));
    }

    /** The existing task processes of the organisation for the templates take the users. */
    private void updateTaskProcessUsers(long taskId, long orgId, Set<Long> templateIds, Set<Long> executors, Set<Long> supervisors) {
        DynamicObject[] processes = BusinessDataServiceHelper.load(PROCESS, "id,task,org,template,executors,entryentity.supervisor",
                new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId)).and(new QFilter("template", "in", templateIds)).toArray());
        for (DynamicObject process : processes) {
            setUsers(process, executors, supervisors);
        }
        SaveServiceHelper.save(processes);
    }

    /**
     * Clears both collections and refills them in the sets' order. Supervisor rows get seq 1, 2, 3
     * and so on; executor rows get no seq.
     */
    private static void setUsers(DynamicObject process, Set<Long> executors, Set<Long> supervisors) {
        DynamicObjectCollection executorRows = process.getDynamicObjectCollection("executors");
        executorRows.clear();
        executors.forEach(id -> executorRows.addNew().set("fbasedataid_id", id));
        DynamicObjectCollection supervisorRows = process.getDynamicObjectCollection("entryentity");
        supervisorRows.clear();
        int seq = 1;
        for (Long id : supervisors) {
            DynamicObject row = supervisorRows.addNew();
            row.set("supervisor", id);
            row.set("seq", seq++);
        }
    }

    /** The record from which the executors of a dispatched organisation decompose the task (one per task and organisation). */
    private void saveRootDecompose(BaseTaskDispatchContext context, long taskId, long orgId, long viewId, Set<Long> executors, Set<Long> supervisors) {
        // The root is the record of this task and organisation whose parentdecompose is 0. Finding
        // an existing one lets a repeated dispatch update it instead of adding another.
        DynamicObject root = BusinessDataServiceHelper.loadSingle(DECOMPOSE, "id,task,org,parentdecompose,executors,supervisors,status",
                new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId)).and(new QFilter("parentdecompose", "=", 0L)).toArray());
        if (root == null) {
            root = BusinessDataServiceHelper.newDynamicObject(DECOMPOSE);
            DynamicObject org = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "number", new QFilter("id", "=", orgId).toArray());
            root.set("model", context.getModelId());
            root.set("task", taskId);
            root.set("org", orgId);
            root.set("orgview", viewId);
            root.set("parentdecompose", 0L);
            root.set("manager", context.getUserId());
            // longnumber is the organisation's number followed by "|"; for example, number ORG01
            // gives "ORG01|". When no organisation row is found, the id's digits are used instead,
            // so id 42 gives "42|".
            root.set("longnumber", (org == null ? String.valueOf(orgId) : org.getString("number")) + "|");
        }
        // Set on new and existing roots alike, so a root that a cancel put back to saved becomes
        // decomposed again.
        root.set("status", TaskDecomposeStatus.DECOMPOSED.getValue());
        DynamicObjectCollection executorRows = root.getDynamicObjectCollection("executors");
        executorRows.clear();
        executors.forEach(id -> executorRows.addNew().set("fbasedataid_id", id));
        DynamicObjectCollection supervisorRows = root.getDynamicObjectCollection("supervisors");
        supervisorRows.clear();
        // Unlike task processes, the root keeps supervisors in a multi-select, so each one is set
        // through fbasedataid_id.
        supervisors.forEach(id -> supervisorRows.addNew().set("fbasedataid_id", id));
        root.set("modifier", context.getUserId());
        root.set("modifydate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{root});
    }

    /** The report processes of the templates for the organisation (made unless there), each quoted by the task. */
    private void quoteReportProcesses(BaseTaskDispatchContext context, long taskId, Set<Long> templateIds, long orgId) {
        ReportProcessServiceImpl service = ReportProcessServiceImpl.getInstance();
        List<DynamicObject> quotes = new ArrayList<>(templateIds.size());
        for (Long templateId : templateIds) {
            // Looks for a process by model, template, organisation, year, data type and version;
            // the context's year is stored as the period.
            ReportProcess process = service.getReportProcess(context.getModelId(), templateId, orgId, context.getYearId(),
                    context.getDataTypeId(), context.getVersionId());
            long processId;
            if (process == null) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_reportprocess");
                row.set("model", context.getModelId());
                row.set("template", templateId);
                row.set("entity", orgId);
                row.set("period", context.getYearId());
                row.set("datatype", context.getDataTypeId());
                row.set("version", context.getVersionId());
                row.set("status", BgTaskStateEnum.UNPREPARED.getNumber());
                // Saved on its own so that the new row's id can be read for the quote below.
                SaveServiceHelper.save(new DynamicObject[]{row});
                processId = row.getLong("id");
            } else {
                processId = process.getId();
            }
            QFilter quoted = new QFilter("reportprocess", "=", processId).and(new QFilter("processtype", "=", ProcessTypeEnum.TASK.getNumber()))
                    .and(new QFilter("sourceid", "=", taskId));
            // A quote already held for this process, the task type and this task is not added
            // again, so a repeated dispatch adds no duplicates. New quotes are saved together
            // after the loop.
            if (!QueryServiceHelper.exists("eb_reportprocessquote", quoted.toArray())) {
                DynamicObject quote = BusinessDataServiceHelper.newDynamicObject("eb_reportprocessquote");
                quote.set("model", context.getModelId());
                quote.set("reportprocess", processId);
                quote.set("processtype", ProcessTypeEnum.TASK.getNumber());
                quote.set("sourceid", taskId);
                // sourceid3 records the context's organisation view.
                quote.set("sourceid3", context.getOrgViewId());
                quotes.add(quote);
            }
        }
        SaveServiceHelper.save(quotes.toArray(new DynamicObject[0]));
    }

    /** The task quotes of the report processes of the templates and organisations go, and a process nothing quotes goes with them. */
    private void cancelReportProcesses(BaseTaskDispatchContext context, Set<Long> templateIds, Set<Long> orgIds) {
        // Builds every template and organisation pairing; for example, 2 templates and 3
        // organisations give 6 entries. They go in one request with the context's view, year, data
        // type and version, marked as a task cancel.
        List<TemplateEntityDto> dtos = new ArrayList<>();
        for (Long templateId : templateIds) {
            for (Long orgId : orgIds) {
                dtos.add(new TemplateEntityDto(templateId, orgId));
            }
        }
        BaseRptProcessRequest request = new BaseRptProcessRequest(context.getModelId(), context.getOrgViewId(), context.getYearId(),
                context.getDataTypeId(), context.getVersionId(), dtos);
        request.setCancelType(BaseRptProcessRequest.CancelType.TASK);
        ReportProcessAggService.getInstance().deleteReportProcess(Collections.singletonList(request), context.getModelId());
    }

    /** The templates of a decomposition record: its own, else its parent's, else the task's. */
    private Set<Long> recordTemplateIds(DynamicObject record, Long taskId) {
        Set<Long> templateIds = ids(record.getDynamicObjectCollection("templates"), "fbasedataid_id");
        // The parent is read from storage one level up only. If it has no templates either, the
        // sub task's templates are used, without looking at the grandparent.
        if (templateIds.isEmpty() && record.getLong("parentdecompose") != 0L) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(DECOMPOSE, "id,templates",
                    new QFilter("id", "=", record.getLong("parentdecompose")).toArray());
            templateIds = parent == null ? templateIds : ids(parent.getDynamicObjectCollection("templates"), "fbasedataid_id");
        }
        return templateIds.isEmpty() ? BgTaskDeployListService.getInstance().getSubTaskTemplateIds(taskId) : templateIds;
    }

    /** The records decomposed from the record, at any depth. */
    private static Set<Long> descendants(Map<Long, DynamicObject> all, Long id) {
        // Breadth-first walk in which each polled id scans every record for those naming it as
        // parent. The long field is compared with the Long by value. An id already in the result
        // is not queued again, so a cycle cannot loop forever.
        Set<Long> result = new LinkedHashSet<>();
        Deque<Long> queue = new ArrayDeque<>(Collections.singleton(id));
        while (!queue.isEmpty()) {
            Long parent = queue.poll();
            for (DynamicObject record : all.values()) {
                if (record.getLong("parentdecompose") == parent && result.add(record.getLong("id"))) {
                    queue.add(record.getLong("id"));
                }
            }
        }
        return result;
    }

    /** The ids of the rows' field (of a multi-select, "fbasedataid_id"; the base data itself when only it is set). */
    private static Set<Long> ids(DynamicObjectCollection rows, String field) {
        // Zeros are dropped, and the LinkedHashSet keeps first-seen order without repeats. For the
        // multi-select field, a row whose fbasedataid_id is 0 is read again through fbasedataid.
        Set<Long> ids = new LinkedHashSet<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                long id = row.getLong(field);
                if (id == 0L && "fbasedataid_id".equals(field)) {
                    id = row.getLong("fbasedataid");
                }
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
