package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The decomposition records of tasks (eb_taskdecompose_entity: model, task, org, orgview,
 * parentdecompose: the record it was decomposed from, manager, status, templates, executors,
 * supervisors), and the users of the task processes (eb_taskprocess) that follow them.
 */
public class TaskDecomposeService {
    static final String ENTITY = "eb_taskdecompose_entity";
    private static final TaskDecomposeService INSTANCE = new TaskDecomposeService();

    public static TaskDecomposeService getInstance() {
        return INSTANCE;
    }

    /** The numbers of the orgs decomposed in the task. */
    public Set<String> getCurTaskDecomposeOrgNumber(Long taskId) {
        return orgNumbers(records(new QFilter("task", "=", taskId)));
    }

    /** The numbers of the orgs decomposed in the tasks. */
    public Set<String> getTaskDecomposeDispatchOrgNumbers(Set<Long> taskIds) {
        return orgNumbers(records(new QFilter("task", "in", taskIds)));
    }

    /** The numbers of the orgs decomposed from the record in the task. */
    public Set<String> getTaskDecomposedOrgNumbers(Long taskId, Long decomposeId) {
        return orgNumbers(records(new QFilter("task", "=", taskId).and(new QFilter("parentdecompose", "=", decomposeId))));
    }

    /** The templates of the decomposition record. */
    public Set<Long> getCurDecomposeRecordRelTemplateIds(Long taskId, Long decomposeId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject record : records(new QFilter("task", "=", taskId).and(new QFilter("id", "=", decomposeId)))) {
            ids.addAll(templateIds(record));
        }
        return ids;
    }

    /** The orgs decomposed from the other records of the task. */
    public Set<Long> getOtherRecordDecomposeOrgIds(Long taskId, Long decomposeId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject record : records(new QFilter("task", "=", taskId).and(new QFilter("parentdecompose", "!=", decomposeId)))) {
            ids.add(idOf(record.get("org")));
        }
        return ids;
    }

    /** Whether the org was decomposed from the record in the task. */
    public boolean existDecomposeRecord(Long decomposeId, Long taskId, Long orgId) {
        return !records(new QFilter("task", "=", taskId).and(new QFilter("parentdecompose", "=", decomposeId))
                .and(new QFilter("org", "=", orgId))).isEmpty();
    }

    /** For each template, the orgs decomposed with it from the record. */
    public Map<Long, Set<Long>> getDecomposeTemplateOrgIds(Long taskId, Long decomposeId) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>();
        for (DynamicObject record : records(new QFilter("task", "=", taskId).and(new QFilter("parentdecompose", "=", decomposeId)))) {
            for (Long templateId : templateIds(record)) {
                map.computeIfAbsent(templateId, k -> new LinkedHashSet<>()).add(idOf(record.get("org")));
            }
        }
        return map;
    }

    /**
     * An org decomposed to itself: its task processes in the task take the users of its own
     * decomposition records (those of its templates; a record without templates covers all), the
     * executors and/or the supervisors.
     */
    public void updateProcessRelUserOfLeafDeSelf(Long modelId, Long taskId, Long orgId, boolean updateExecutors, boolean updateSupervisors) {
        DynamicObject[] records = BusinessDataServiceHelper.load(ENTITY, "id,task,org,templates,executors,supervisors",
                new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId)).toArray());
        DynamicObject[] processes = BusinessDataServiceHelper.load("eb_taskprocess", "id,task,org,template,executors,entryentity.supervisor",
                new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId)).toArray());
        for (DynamicObject process : processes) {
            Long templateId = idOf(process.get("template"));
            Set<Long> executors = new LinkedHashSet<>();
            Set<Long> supervisors = new LinkedHashSet<>();
            for (DynamicObject record : records) {
                Set<Long> templates = templateIds(record);
                if (templates.isEmpty() || templates.contains(templateId)) {
                    executors.addAll(userIds(record, "executors"));
                    supervisors.addAll(userIds(record, "supervisors"));
                }
            }
            if (updateExecutors) {
                DynamicObjectCollection rows = process.getDynamicObjectCollection("executors");
                rows.clear();
                executors.forEach(id -> rows.addNew().set("fbasedataid_id", id));
            }
            if (updateSupervisors) {
                TaskDispatchService.setSupervisors(process, supervisors);
            }
        }
        SaveServiceHelper.save(processes);
    }

    /** The task processes of the tasks take the supervisors of their org and template (org id to template id to supervisor ids). */
    public void updateTaskProcessSupervisors(Set<Long> taskIds, Map<Long, Map<Long, Set<Long>>> orgTemplateSupervisors) {
        DynamicObject[] processes = BusinessDataServiceHelper.load("eb_taskprocess", "id,task,org,template,entryentity.supervisor",
                new QFilter("task", "in", taskIds).and(new QFilter("org", "in", orgTemplateSupervisors.keySet())).toArray());
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject process : processes) {
            Set<Long> supervisors = orgTemplateSupervisors.get(idOf(process.get("org"))).get(idOf(process.get("template")));
            if (supervisors != null) {
                TaskDispatchService.setSupervisors(process, supervisors);
                changed.add(process);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** The ids of the users of a record's multi-select of users. */
    private static Set<Long> userIds(DynamicObject record, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        Object users = record.get(field);
        if (users instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) users) {
                ids.add(row.get("fbasedataid") != null ? idOf(row.get("fbasedataid")) : idOf(row.get("fbasedataid_id")));
            }
        }
        return ids;
    }

    private static List<DynamicObject> records(QFilter filter) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, "id,task,org,parentdecompose,templates", filter.toArray())) {
            list.add(record);
        }
        return list;
    }

    private static Set<String> orgNumbers(List<DynamicObject> records) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject record : records) {
            Object org = record.get("org");
            if (org instanceof DynamicObject) {
                numbers.add(((DynamicObject) org).getString("number"));
            }
        }
        return numbers;
    }

    /** The ids of the record's templates (a multi-select of templates). */
    static Set<Long> templateIds(DynamicObject record) {
        Set<Long> ids = new LinkedHashSet<>();
        Object templates = record.get("templates");
        if (templates instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) templates) {
                Object template = row.get("fbasedataid");
                ids.add(template != null ? idOf(template) : idOf(row.get("fbasedataid_id")));
            }
        }
        return ids;
    }

    static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.valueOf(value.toString());
    }
}
