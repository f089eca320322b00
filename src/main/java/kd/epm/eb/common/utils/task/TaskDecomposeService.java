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

/**
 * The decomposition records of tasks (eb_taskdecompose_entity: model, task, org, orgview,
 * parentdecompose: the record it was decomposed from, manager, status, templates).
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
