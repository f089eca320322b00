package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;

/**
 * The tasks that the user of the Excel add-in executes: the sub tasks (eb_task: tasklist, number,
 * name, isclosed, templates in entryentity.templateid) of the model's task packages (eb_tasklist:
 * model, year) whose task processes (eb_taskprocess) name the user among their executors. Requests
 * name the model (modelId), the year (yearId), the task (taskId) and a text to search (name).
 */
public class ExcelBgTaskExecuteHelper {

    /** The sub tasks the user executes (of the year, if one is named). */
    public List<ExcelRptSchemeEntity> getRptTask(Map<String, Object> param) {
        Map<Long, ExcelRptSchemeEntity> tasks = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("task.tasklist.model", "=", IDUtils.toLong(param.get("modelId")))
                .and("executors.fbasedataid_id", "=", UserUtils.getUserId());
        long yearId = IDUtils.toLong(param.get("yearId"));
        if (yearId != 0L) {
            filter.and("task.tasklist.year", "=", yearId);
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "task,task.number,task.name,task.tasklist,task.isclosed",
                filter.toArray(), "task.number")) {
            tasks.computeIfAbsent(row.getLong("task"), id -> {
                ExcelRptSchemeEntity task = new ExcelRptSchemeEntity();
                task.setId(id);
                task.setNumber(row.getString("task.number"));
                task.setName(row.getString("task.name"));
                task.setParentId(row.getLong("task.tasklist"));
                task.setStatus(row.getString("task.isclosed"));
                return task;
            });
        }
        return new ArrayList<>(tasks.values());
    }

    /** The names of the tasks the user executes that hold the text searched for. */
    public List<String> getReportTaskF7Scope(Map<String, Object> param) {
        String text = param.get("name") == null ? "" : param.get("name").toString();
        List<String> names = new ArrayList<>(8);
        for (ExcelRptSchemeEntity task : getRptTask(param)) {
            if (task.getName() != null && task.getName().contains(text) && !names.contains(task.getName())) {
                names.add(task.getName());
            }
        }
        return names;
    }

    /** The years of the model's task packages (years: id, number, name), and the latest (yearId). */
    public Map<String, Object> queryYear(Map<String, Object> param) {
        Map<Long, Map<String, Object>> years = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_tasklist", "year,year.number,year.name",
                new QFilter("model", "=", IDUtils.toLong(param.get("modelId"))).toArray(), "year.number")) {
            Map<String, Object> year = new LinkedHashMap<>(3);
            year.put("id", row.getLong("year"));
            year.put("number", row.getString("year.number"));
            year.put("name", row.getString("year.name"));
            years.putIfAbsent(row.getLong("year"), year);
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("years", new ArrayList<>(years.values()));
        Long last = null;
        for (Long id : years.keySet()) {
            last = id;
        }
        result.put("yearId", last);
        return result;
    }

    /** The catalog of the task (taskId): its task package, the task, and the task's templates. */
    public List<TemplateCatalog> getExcelExecuteTaskList(Map<String, Object> param) {
        List<TemplateCatalog> catalog = new ArrayList<>(8);
        DynamicObject task = QueryServiceHelper.queryOne("eb_task", "id,number,name,tasklist,tasklist.number,tasklist.name",
                new QFilter("id", "=", IDUtils.toLong(param.get("taskId"))).toArray());
        if (task == null) {
            return catalog;
        }
        catalog.add(node(task.getLong("tasklist"), task.getString("tasklist.number"), task.getString("tasklist.name"), 0L));
        catalog.add(node(task.getLong("id"), task.getString("number"), task.getString("name"), task.getLong("tasklist")));
        List<Long> templateIds = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_task", "entryentity.templateid", new QFilter("id", "=", task.getLong("id")).toArray())) {
            templateIds.add(row.getLong("entryentity.templateid"));
        }
        for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,number,name,templatetype,dataset",
                new QFilter("id", "in", templateIds).toArray(), "number")) {
            TemplateCatalog node = node(template.getLong("id"), template.getString("number"), template.getString("name"), task.getLong("id"));
            node.setTemplate(true);
            node.setTemplateType(template.getString("templatetype"));
            node.setDataSetId(template.getLong("dataset"));
            catalog.add(node);
        }
        return catalog;
    }

    static TemplateCatalog node(long id, String number, String name, long parentId) {
        TemplateCatalog node = new TemplateCatalog();
        node.setId(id);
        node.setNumber(number);
        node.setName(name);
        node.setParentId(parentId);
        return node;
    }
}
