package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;

/**
 * The reports of the Excel add-in: the model's template catalog (eb_templatecatalog, its templates
 * eb_templateentity), the tasks it fills, the organisations of report schemes (eb_templateorg) and
 * their assignments (eb_schemeassign). Requests name the model (modelId) and the scheme (schemeId).
 */
public class ExcelReportHelper {

    /** The model's template catalogs, each followed by its templates (leaves). */
    public List<TemplateCatalog> getExcelReportList(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        List<TemplateCatalog> list = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_templatecatalog", "id,number,name,parent",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            list.add(ExcelBgTaskExecuteHelper.node(row.getLong("id"), row.getString("number"), row.getString("name"), row.getLong("parent")));
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,number,name,templatecatalog,templatetype,dataset",
                new QFilter("model", "=", modelId).toArray(), "number")) {
            TemplateCatalog node = ExcelBgTaskExecuteHelper.node(row.getLong("id"), row.getString("number"), row.getString("name"), row.getLong("templatecatalog"));
            node.setTemplate(true);
            node.setTemplateType(row.getString("templatetype"));
            node.setDataSetId(row.getLong("dataset"));
            list.add(node);
        }
        return list;
    }

    /** The sub tasks of the model whose task processes the user executes and that have not started yet. */
    public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {
        Map<Long, ExcelRptSchemeEntity> tasks = new LinkedHashMap<>(16);
        QFilter filter = new QFilter("task.tasklist.model", "=", IDUtils.toLong(param.get("modelId")))
                .and("executors.fbasedataid_id", "=", UserUtils.getUserId())
                .and("state", "=", BgTaskStateEnum.UNSTARTED.getNumber());
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "task,task.number,task.name,task.tasklist,state",
                filter.toArray(), "task.number")) {
            tasks.computeIfAbsent(row.getLong("task"), id -> {
                ExcelRptSchemeEntity task = new ExcelRptSchemeEntity();
                task.setId(id);
                task.setNumber(row.getString("task.number"));
                task.setName(row.getString("task.name"));
                task.setParentId(row.getLong("task.tasklist"));
                task.setStatus(row.getString("state"));
                return task;
            });
        }
        return new ArrayList<>(tasks.values());
    }

    /** The organisations the report scheme's templates are assigned to. */
    public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {
        Set<Long> orgIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_templateorg", "org",
                new QFilter("scheme", "=", IDUtils.toLong(param.get("schemeId"))).toArray())) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    /**
     * Whether the model's enabled schemes were assigned between the start time (startTime, millis;
     * none: any time) and now: exists, and the assignments' ids.
     */
    public Map<String, Object> getSchemeAssignRecord(Map<String, Object> param) {
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(param.get("modelId")))
                .and("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber())
                .and("assigntime", "<=", new Date());
        long start = IDUtils.toLong(param.get("startTime"));
        if (start != 0L) {
            filter.and("assigntime", ">=", new Date(start));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_schemeassign", "id", filter.toArray(), "assigntime desc");
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("exists", !ids.isEmpty());
        result.put("ids", ids);
        return result;
    }

    /**
     * The business rule that writes the cell (its members: dimension number to member number) in
     * the data set's business model, with the style of the cell's metric and the report's data
     * unit; null when no rule writes it, or for a cell of no budget period ("_").
     */
    public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(Map<String, String> allDimNums, List<MetricCellStyleInfo> metricCellStyleInfoList,
            long modelId, long dataSetId, long templateId, String dataUnit) {
        if (allDimNums == null || "_".equals(allDimNums.get(SysDimensionEnum.BudgetPeriod.getNumber()))) {
            return null;
        }
        Long bizModelId = dataSetId == 0L ? null : ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(dataSetId);
        ReportShowBizRuleBo rule = ShowBizRuleUtils.getReportShowBizRuleBo(allDimNums, modelId, bizModelId);
        if (rule == null) {
            return null;
        }
        ExcelReportShowBizRuleBo bo = new ExcelReportShowBizRuleBo();
        bo.setRuleId(rule.getId() == null ? 0L : rule.getId());
        bo.setRuleNumber(rule.getNumber());
        bo.setRuleName(rule.getName());
        bo.setTemplateId(templateId);
        bo.setDataUnit(dataUnit);
        String metric = allDimNums.get(SysDimensionEnum.Metric.getNumber());
        bo.setMetricNumber(metric);
        if (metricCellStyleInfoList != null) {
            for (MetricCellStyleInfo style : metricCellStyleInfoList) {
                if (style != null && metric != null && metric.equals(style.getMetricNumber())) {
                    bo.setUnit(style.getUnit());
                    bo.setFormat(style.getFm());
                }
            }
        }
        return bo;
    }
}
