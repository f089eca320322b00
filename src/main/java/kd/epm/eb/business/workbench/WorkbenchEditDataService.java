/*
 * Reads report process rows for the workbench. queryReportProcessStatus returns a fresh map from
 * report id to status. fillReportProcessQuote runs two queries, one for the reports and one for
 * their quote rows, and writes the results straight into the given entry objects, so the caller's
 * list is what changes.
 */
package kd.epm.eb.business.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

/**
 * What the report workbench reads of the reports it edits (eb_reportprocess).
 */
public class WorkbenchEditDataService {
    /**
     * The class has no fields, so this single instance can serve every caller.
     */
    private static final WorkbenchEditDataService INSTANCE = new WorkbenchEditDataService();

    public static WorkbenchEditDataService getInstance() {
        return INSTANCE;
    }

    /** Report id -> its status. */
    public Map<Long, String> queryReportProcessStatus(Set<Long> reportIds) {
        // For null or empty input no query is run. Ids with no stored report are simply absent
        // from the map.
        Map<Long, String> result = new HashMap<>(16);
        if (reportIds == null || reportIds.isEmpty()) {
            return result;
        }
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,status",
                new QFilter("id", "in", reportIds).toArray())) {
            result.put(report.getLong("id"), report.getString("status"));
        }
        return result;
    }

    /**
     * Refreshes, from the stored reports of the model, what the cached entries quote of them: the
     * status, the template and the approval bill, and where each comes from (eb_reportprocessquote: a task's pack and task
     * process, or a scheme and its assignment; of its own process type where it has one). Entries whose report is gone are
     * left as they are.
     */
    public void fillReportProcessQuote(Long modelId, List<ReportEntryDto> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Set<Long> reportIds = new HashSet<>(16);
        for (ReportEntryDto entry : entries) {
            if (entry.getReportProcessId() != null) {
                reportIds.add(entry.getReportProcessId());
            }
        }
        // Entries without a report id are ignored, and when none of them has one no query is run
        // at all.
        if (reportIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", reportIds);
        // With a null model id the reports are not limited to any model.
        if (modelId != null) {
            filter.and("model", "=", modelId);
        }
        Map<Long, DynamicObject> reports = new HashMap<>(16);
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess",
                "id,status,template,template.number,template.name,approvebill,approvebill.billno", filter.toArray())) {
            reports.put(report.getLong("id"), report);
        }
        for (ReportEntryDto entry : entries) {
            DynamicObject report = reports.get(entry.getReportProcessId());
            if (report == null) {
                continue;
            }
            entry.setStatus(report.getString("status"));
            // The template is overwritten only when the report has one, so an entry keeps its
            // cached template otherwise. The approval bill is always overwritten, and an id of 0
            // becomes null.
            if (report.getLong("template") != 0L) {
                entry.setTemplateId(report.getLong("template"));
                entry.setTemplateNumber(report.getString("template.number"));
                entry.setTemplateName(report.getString("template.name"));
            }
            long approveBillId = report.getLong("approvebill");
            entry.setApproveBillId(approveBillId == 0L ? null : approveBillId);
            entry.setApproveBill(report.getString("approvebill.billno"));
        }
        // Quote rows are read for every collected id, not only for the reports found above, so an
        // entry skipped there can still get its source below. Rows whose process type number is
        // not recognised are dropped.
        Map<Long, List<ReportProcessQuote>> quotes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocessquote", "reportprocess,processtype,sourceid,sourceid2",
                new QFilter("reportprocess", "in", reportIds).toArray())) {
            ProcessTypeEnum type = ProcessTypeEnum.getProcessTypeByNumber(row.getString("processtype"));
            if (type != null) {
                quotes.computeIfAbsent(row.getLong("reportprocess"), k -> new ArrayList<>()).add(
                        new ReportProcessQuote(type, row.getLong("reportprocess"), row.getLong("sourceid"), row.getLong("sourceid2"), null));
            }
        }
        for (ReportEntryDto entry : entries) {
            ReportProcessQuote source = null;
            for (ReportProcessQuote quote : quotes.getOrDefault(entry.getReportProcessId(), new ArrayList<>())) {
                // The first quote is the fallback, and any quote matching the entry's current type
                // replaces it. For example, an entry of a non-task type with quotes [TASK, TASK]
                // keeps the first TASK quote and becomes a TASK entry.
                if (source == null || quote.getProcessTypeEnum() == entry.getProcessType()) {
                    source = quote;
                }
            }
            if (source == null) {
                continue;
            }
            // The entry's type is overwritten, so a later refresh matches quotes against the
            // chosen type.
            entry.setProcessType(source.getProcessTypeEnum());
            if (ProcessTypeEnum.TASK == source.getProcessTypeEnum()) {
                entry.setTaskPkgId(source.getSourceId());
                entry.setTaskProcessId(source.getSourceId2());
            } else {
                // Any type other than TASK is read as a scheme and its assignment.
                entry.setSchemeId(source.getSourceId());
                entry.setAssignSchemeId(source.getSourceId2());
            }
        }
    }
}
