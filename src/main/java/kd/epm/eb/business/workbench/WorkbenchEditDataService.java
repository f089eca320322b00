package kd.epm.eb.business.workbench;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;

/**
 * What the report workbench reads of the reports it edits (eb_reportprocess).
 */
public class WorkbenchEditDataService {
    private static final WorkbenchEditDataService INSTANCE = new WorkbenchEditDataService();

    public static WorkbenchEditDataService getInstance() {
        return INSTANCE;
    }

    /** Report id -> its status. */
    public Map<Long, String> queryReportProcessStatus(Set<Long> reportIds) {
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
     * status, the template and the approval bill. Entries whose report is gone are left as they are.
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
        if (reportIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", reportIds);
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
            if (report.getLong("template") != 0L) {
                entry.setTemplateId(report.getLong("template"));
                entry.setTemplateNumber(report.getString("template.number"));
                entry.setTemplateName(report.getString("template.name"));
            }
            long approveBillId = report.getLong("approvebill");
            entry.setApproveBillId(approveBillId == 0L ? null : approveBillId);
            entry.setApproveBill(report.getString("approvebill.billno"));
        }
    }
}
