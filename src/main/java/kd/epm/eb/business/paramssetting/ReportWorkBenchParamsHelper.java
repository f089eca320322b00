package kd.epm.eb.business.paramssetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;

/**
 * Helpers of the report workbench's parameters.
 */
public class ReportWorkBenchParamsHelper {
    private static final ReportWorkBenchParamsHelper INSTANCE = new ReportWorkBenchParamsHelper();

    public static ReportWorkBenchParamsHelper getInstance() {
        return INSTANCE;
    }

    /** The budget years (BudgetPeriod members) the model's task packages (eb_tasklist) are for, in order. */
    public List<Member> getTaskYear(Long modelId, IModelCacheHelper cache) {
        Set<Long> yearIds = new LinkedHashSet<>();
        for (DynamicObject list : QueryServiceHelper.query("eb_tasklist", "year", new QFilter("model", "=", modelId).toArray(), "year.number")) {
            long yearId = list.getLong("year");
            if (yearId != 0L) {
                yearIds.add(yearId);
            }
        }
        List<Member> years = new ArrayList<>(yearIds.size());
        for (Long yearId : yearIds) {
            Member year = cache.getMember("BudgetPeriod", 0L, yearId);
            if (year != null) {
                years.add(year);
            }
        }
        return years;
    }

    /**
     * The member combinations (dimension number to member id of Entity, BudgetPeriod, Version,
     * DataType) the model's task processes (eb_taskprocess: org, task of a task package with year,
     * version, datatype) are for, those whose members agree with the chosen ones (dimension number
     * to member number); none chosen: all.
     */
    public List<Map<String, Long>> queryCanSelectDimmeberMap(Long modelId, Map<String, String> selectMembers) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Set<Map<String, Long>> combinations = new LinkedHashSet<>();
        for (DynamicObject process : QueryServiceHelper.query("eb_taskprocess",
                "org,task.tasklist.year,task.tasklist.version,task.tasklist.datatype",
                new QFilter("task.tasklist.model", "=", modelId).toArray())) {
            Map<String, Long> combination = new LinkedHashMap<>(8);
            combination.put("Entity", process.getLong("org"));
            combination.put("BudgetPeriod", process.getLong("task.tasklist.year"));
            combination.put("Version", process.getLong("task.tasklist.version"));
            combination.put("DataType", process.getLong("task.tasklist.datatype"));
            if (matches(cache, combination, selectMembers)) {
                combinations.add(combination);
            }
        }
        return new ArrayList<>(combinations);
    }

    private static boolean matches(IModelCacheHelper cache, Map<String, Long> combination, Map<String, String> selectMembers) {
        if (selectMembers == null) {
            return true;
        }
        for (Map.Entry<String, String> select : selectMembers.entrySet()) {
            Long memberId = combination.get(select.getKey());
            if (memberId == null || select.getValue() == null) {
                continue;
            }
            Member member = cache.getMember(select.getKey(), 0L, memberId);
            if (member == null || !select.getValue().equals(member.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list of the model's tasks (eb_task) to choose the default task from, the current one
     * chosen; its choice comes back to the plug-in as "defaulttask".
     */
    public FormShowParameter getDefaultTaskForm(Long modelId, IFormPlugin plugin, DynamicObject defaultTask) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("eb_task");
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setListFilterParameter(new ListFilterParameter(new ArrayList<>(Collections.singletonList(
                new QFilter("tasklist.model", "=", modelId))), "number"));
        if (defaultTask != null) {
            parameter.setSelectedRow(defaultTask.getPkValue());
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, "defaulttask"));
        return parameter;
    }

    /**
     * The filter of the model's tasks (eb_task) that a task select page lists: those of task
     * packages of the year chosen in the tree (and, with children, of the years below it) whose
     * package number or name holds the search text.
     */
    public QFilter getTaskListSelectQfilter(Long modelId, String yearNodeId, Boolean withChildren, Search search, IModelCacheHelper cache) {
        QFilter filter = new QFilter("tasklist.model", "=", modelId);
        if (yearNodeId != null && !yearNodeId.isEmpty() && !"null".equals(yearNodeId)) {
            Long yearId = Long.valueOf(yearNodeId);
            Set<Long> years = new LinkedHashSet<>();
            years.add(yearId);
            if (Boolean.TRUE.equals(withChildren)) {
                List<Member> below = cache.getMember("BudgetPeriod", 0L, yearId, RangeEnum.ALL.getIndex());
                if (below != null) {
                    below.forEach(member -> years.add(member.getId()));
                }
            }
            filter.and("tasklist.year", "in", years);
        }
        String text = search == null ? null : search.getSearchKey();
        if (text != null && !text.trim().isEmpty()) {
            filter.and(new QFilter("tasklist.number", "like", "%" + text.trim() + "%").or(new QFilter("tasklist.name", "like", "%" + text.trim() + "%")));
        }
        return filter;
    }
}
