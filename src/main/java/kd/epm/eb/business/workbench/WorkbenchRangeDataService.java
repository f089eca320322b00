package kd.epm.eb.business.workbench;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;

/**
 * The ranges the report workbench works in: a period, version and data type, a business model and
 * an organization view, as the task packages (eb_tasklist: model, year, version, datatype, bizmodel,
 * orgview) and the report scheme assignments (eb_schemeassign: model, year, version, datatype,
 * bizmodel, scheme.orgview) of the model give them. A range is kept as a map of "rangeperiod",
 * "rangeversion", "rangedatatype", "rangebizmodel", "rangeorgview" (ids) and "modifytime".
 */
public class WorkbenchRangeDataService {

    private static final WorkbenchRangeDataService INSTANCE = new WorkbenchRangeDataService();
    static final String[] RANGE_KEYS = {"rangedatatype", "rangeversion", "rangeperiod", "rangebizmodel", "rangeorgview"};

    public static WorkbenchRangeDataService getInstance() {
        return INSTANCE;
    }

    /**
     * The ranges the user can choose: of the task packages and (unless taskOnly) the scheme
     * assignments of the model that match the conditions (dimension number -> member id); the ids
     * of the packages and assignments of each range go into assignAndTaskListIdMap under its
     * condition key + "_task" or "_scheme".
     */
    public Set<Map<String, Object>> getCanSelectRangeTypeInfo(Long modelId, boolean taskOnly, Map<String, Set<Long>> assignAndTaskListIdMap,
            Map<String, Long> conditionMap) {
        Map<String, Map<String, Object>> ranges = new LinkedHashMap<>();
        collect(ranges, assignAndTaskListIdMap, "eb_tasklist", "bizmodel,orgview", modelId, conditionMap, "_task");
        if (!taskOnly) {
            collect(ranges, assignAndTaskListIdMap, "eb_schemeassign", "bizmodel,scheme.orgview", modelId, conditionMap, "_scheme");
        }
        return new LinkedHashSet<>(ranges.values());
    }

    private void collect(Map<String, Map<String, Object>> ranges, Map<String, Set<Long>> ids, String entity, String modelFields,
            Long modelId, Map<String, Long> conditionMap, String suffix) {
        QFilter filter = new QFilter("model", "=", modelId);
        addCondition(filter, "year", conditionMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
        addCondition(filter, "version", conditionMap.get(SysDimensionEnum.Version.getNumber()));
        addCondition(filter, "datatype", conditionMap.get(SysDimensionEnum.DataType.getNumber()));
        String[] fields = modelFields.split(",");
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,year,version,datatype,modifydate," + modelFields, filter.toArray())) {
            Map<String, Object> range = new HashMap<>(8);
            range.put("rangeperiod", row.getLong("year"));
            range.put("rangeversion", row.getLong("version"));
            range.put("rangedatatype", row.getLong("datatype"));
            range.put("rangebizmodel", row.getLong(fields[0]));
            range.put("rangeorgview", row.getLong(fields[1]));
            String key = getConditionKey(range);
            Date modified = row.getDate("modifydate");
            Map<String, Object> known = ranges.get(key);
            String time = DateTimeUtils.format(modified == null ? new Date(0L) : modified, "yyyy-MM-dd HH:mm:ss");
            if (known == null || time.compareTo((String) known.get("modifytime")) > 0) {
                range.put("modifytime", time);
                ranges.put(key, range);
            }
            ids.computeIfAbsent(key + suffix, k -> new LinkedHashSet<>()).add(row.getLong("id"));
        }
    }

    private static void addCondition(QFilter filter, String field, Long value) {
        if (value != null && value != 0L) {
            filter.and(field, "=", value);
        }
    }

    /** The key of a range: its data type, version, period, business model and organization view ids. */
    public String getConditionKey(Map<String, Object> range) {
        StringBuilder key = new StringBuilder();
        for (String rangeKey : RANGE_KEYS) {
            key.append(key.length() == 0 ? "" : "_").append(range.get(rangeKey));
        }
        return key.toString();
    }

    /** The members of the dimension that the ranges hold under the key (e.g. "rangeperiod"), in the dimension's order. */
    public List<Member> getMembers(Set<Map<String, Object>> ranges, String dimNumber, String rangeKey, IModelCacheHelper modelCache) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> range : ranges) {
            Object id = range.get(rangeKey);
            if (id != null) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        List<Member> members = new ArrayList<>(ids.size());
        for (Long id : ids) {
            Member member = modelCache.getMember(dimNumber, null, id);
            if (member != null) {
                members.add(member);
            }
        }
        members.sort(Comparator.comparing(Member::getNumber));
        return members;
    }

    /**
     * The range the workbench opens in: the user's last choice while one of the model's task
     * packages or assignments still has it, else the latest range of the model; empty when the
     * model has none.
     */
    public Map<String, Object> getDefaultRangeDimMember(Long modelId, Map<String, Object> userSelect) {
        Map<String, Set<Long>> ids = new HashMap<>(16);
        boolean taskOnly = userSelect != null && Boolean.TRUE.equals(userSelect.get("taskonly"));
        Set<Map<String, Object>> ranges = getCanSelectRangeTypeInfo(modelId, taskOnly, ids, new HashMap<>(4));
        Map<String, Object> chosen = null;
        if (userSelect != null) {
            String key = getConditionKey(userSelect);
            for (Map<String, Object> range : ranges) {
                if (getConditionKey(range).equals(key)) {
                    chosen = range;
                }
            }
        }
        if (chosen == null) {
            for (Map<String, Object> range : ranges) {
                if (chosen == null || ((String) range.get("modifytime")).compareTo((String) chosen.get("modifytime")) > 0) {
                    chosen = range;
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>(8);
        if (chosen == null) {
            return result;
        }
        for (String rangeKey : RANGE_KEYS) {
            result.put(rangeKey, chosen.get(rangeKey));
        }
        result.put("taskonly", taskOnly);
        putIds(result, ids.get(getConditionKey(chosen) + "_task"), "tasklistids");
        putIds(result, ids.get(getConditionKey(chosen) + "_scheme"), "schemesassignids");
        return result;
    }

    private static void putIds(Map<String, Object> result, Set<Long> ids, String key) {
        if (ids != null) {
            result.put(key, new LinkedHashSet<>(ids));
        }
    }

    /** Puts into the user's range the ids of its task packages ("tasklistids") and, unless taskonly, scheme assignments ("schemesassignids"). */
    public void getTaskListIdAndSchemeListId(Long modelId, Map<String, Object> userSelect) {
        Map<String, Set<Long>> ids = new HashMap<>(16);
        Map<String, Long> condition = new HashMap<>(4);
        condition.put(SysDimensionEnum.BudgetPeriod.getNumber(), toLong(userSelect.get("rangeperiod")));
        condition.put(SysDimensionEnum.Version.getNumber(), toLong(userSelect.get("rangeversion")));
        condition.put(SysDimensionEnum.DataType.getNumber(), toLong(userSelect.get("rangedatatype")));
        getCanSelectRangeTypeInfo(modelId, Boolean.TRUE.equals(userSelect.get("taskonly")), ids, condition);
        String key = getConditionKey(userSelect);
        userSelect.put("tasklistids", new LinkedHashSet<>(ids.getOrDefault(key + "_task", new LinkedHashSet<>())));
        userSelect.put("schemesassignids", new LinkedHashSet<>(ids.getOrDefault(key + "_scheme", new LinkedHashSet<>())));
    }

    private static Long toLong(Object value) {
        return value == null || "null".equals(value.toString()) ? null : Long.valueOf(value.toString());
    }

    /**
     * The organizations at the top of the workbench's tree: of those that have reports of the range
     * (with onlyTask, reports of tasks), the ones no other of them stands above in the view.
     */
    public Set<Long> getLeftOrgDataByCondition(Long modelId, Long datatypeId, Long versionId, Long periodId, Long orgViewId,
            Long bizModelId, boolean onlyTask) {
        QFilter filter = new QFilter("model", "=", modelId);
        addCondition(filter, "datatype", datatypeId);
        addCondition(filter, "version", versionId);
        addCondition(filter, "period", periodId);
        addCondition(filter, "template.dataset.businessmodel", bizModelId);
        if (onlyTask) {
            filter.and("processtype", "=", ProcessTypeEnum.TASK.getNumber());
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "entity", filter.toArray())) {
            orgIds.add(row.getLong("entity"));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<Long> tops = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
            boolean top = true;
            for (Member parent = member == null ? null : member.getParent(); parent != null && top; parent = parent.getParent()) {
                top = !orgIds.contains(parent.getId());
            }
            if (top) {
                tops.add(orgId);
            }
        }
        return tops;
    }
}
