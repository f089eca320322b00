/*
 * Reads budget report instances from the eb_reportprocess entity and turns each row into a
 * ReportProcess. Every query method builds a QFilter and ends in getReportProcessDynamicList,
 * which runs one query over the FIELDS columns and maps each row through toReportProcess. The
 * overloads differ only in the conditions they put in the filter. The class keeps no state besides
 * constants and is used through the one shared instance from getInstance.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * 编制实例的查询（eb_reportprocess）
 */
public class ReportProcessServiceImpl {
    static final String ENTITY = "eb_reportprocess";
    /**
     * Every property that toReportProcess reads from a row must be listed here, so a new
     * ReportProcess property needs both a column here and a line there.
     */
    private static final String FIELDS = "id,model,template,template.name,entity,entity.number,entity.name,period,"
            + "version,datatype,status,approvebill,approvebill.billno,submitdate,submituser.name,submitentity,submitentity.name";
    /**
     * The class holds nothing but constants, so this single instance serves every caller.
     */
    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /** 满足条件的实例 */
    public List<ReportProcess> getReportProcessDynamicList(QFilter filter) {
        List<ReportProcess> result = new ArrayList<>();
        // A null filter is passed on as a null filter array rather than turned into a condition,
        // and each returned row becomes one ReportProcess in the order the query yields them.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter == null ? null : filter.toArray())) {
            result.add(toReportProcess(row));
        }
        return result;
    }

    /** 按 id */
    public List<ReportProcess> getReportProcess(Collection<Long> ids) {
        return getReportProcessDynamicList(new QFilter("id", "in", ids));
    }

    /** 按 id */
    public List<ReportProcess> getReportProcessList(Set<Long> ids) {
        return getReportProcess(ids);
    }

    /** 某组合的实例；没有时为 null */
    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId,
                                         Long versionId) {
        // All six ids are matched by equality, so the result is the instance of exactly this
        // model, template, organisation, period, data type and version combination.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("template", "=", templateId))
                .and(new QFilter("entity", "=", entityId)).and(new QFilter("period", "=", periodId))
                .and(new QFilter("datatype", "=", dataTypeId)).and(new QFilter("version", "=", versionId));
        List<ReportProcess> list = getReportProcessDynamicList(filter);
        // When more than one row matches, the first row the query returns is taken.
        return list.isEmpty() ? null : list.get(0);
    }

    /** 某期间、数据类型、版本下这些组织与模板的实例 */
    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                   Set<Long> entityIds, Set<Long> templateIds) {
        // Period, data type and version must equal the given ids, while organisation and template
        // may be any member of their sets, so 3 organisations and 2 templates cover 6 combinations
        // in one query.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("period", "=", periodId))
                .and(new QFilter("datatype", "=", dataTypeId)).and(new QFilter("version", "=", versionId))
                .and(new QFilter("entity", "in", entityIds)).and(new QFilter("template", "in", templateIds));
        return getReportProcessDynamicList(filter);
    }

    /** 同上；组织视图只用于确定组织，组织已由 entityIds 给出 */
    public List<ReportProcess> getReportProcessList(Long modelId, Long entityViewId, Set<Long> entityIds, Set<Long> templateIds,
                                                   Long periodId, Long dataTypeId, Long versionId) {
        // The argument order differs from the overload it calls: here the organisation and
        // template sets come before period, data type and version.
        return getReportProcessList(modelId, periodId, dataTypeId, versionId, entityIds, templateIds);
    }

    /** 按组合（见 ReportProcess.buildReportProcessCombination）建索引 */
    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> processes) {
        // Keys and values are the same objects, and equality is ReportProcess's own equals and
        // hashCode; a later process equal to an earlier one replaces its value but keeps the
        // earlier key's place in the insertion order, and a null list gives an empty map.
        Map<ReportProcess, ReportProcess> map = new LinkedHashMap<>();
        if (processes != null) {
            for (ReportProcess process : processes) {
                map.put(process, process);
            }
        }
        return map;
    }

    static ReportProcess toReportProcess(DynamicObject row) {
        // The six dimension ids go into the constructor; all other columns, the id included, are
        // set afterwards from the same row.
        ReportProcess process = new ReportProcess(row.getLong("model"), row.getLong("template"), row.getLong("entity"),
                row.getLong("period"), row.getLong("datatype"), row.getLong("version"), null);
        process.setId(row.getLong("id"));
        process.setTemplateName(row.getString("template.name"));
        process.setEntityNumber(row.getString("entity.number"));
        process.setEntityName(row.getString("entity.name"));
        process.setStatus(row.getString("status"));
        process.setApproveBillId(row.getLong("approvebill"));
        process.setBillno(row.getString("approvebill.billno"));
        process.setSubmitDate(row.getDate("submitdate"));
        process.setSubmitUserName(row.getString("submituser.name"));
        process.setSubmitEntity(row.getLong("submitentity"));
        process.setSubmitEntityName(row.getString("submitentity.name"));
        return process;
    }
}
