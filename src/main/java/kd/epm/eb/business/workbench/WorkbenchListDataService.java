/*
 * Reads the report-process rows (eb_reportprocess) of one model and organization into
 * ReportEntryDto objects for the report workbench list. getWorkbenchReportList builds one QFilter
 * and adds a condition for each nonzero range id and for task-only. It then joins the caller's
 * filter, queries the FIELDS columns sorted by template number, copies each row into a DTO, and
 * hands the whole list to WorkbenchEditDataService. One shared instance is given out by
 * getInstance, and it keeps no state of its own.
 */
package kd.epm.eb.business.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;

/**
 * The reports the report workbench lists for an organization (eb_reportprocess).
 */
public class WorkbenchListDataService {
    /**
     * Dotted names such as template.number read a property of the referenced record, so one query
     * returns the report together with its template, organization, period, version, data type and
     * people names. Every name the loop below reads must be listed here.
     */
    static final String FIELDS = "id,status,processtype,approvedesc,modifydate,submitdate,modifier.name,submituser.name,submitentity.name,"
            + "approvebill,approvebill.billno,template.id,template.number,template.name,template.templatetype,"
            + "template.templatecatalog,entity.id,entity.name,period.id,period.name,version.id,version.name,"
            + "datatype.id,datatype.name";

    private static final WorkbenchListDataService INSTANCE = new WorkbenchListDataService();

    public static WorkbenchListDataService getInstance() {
        return INSTANCE;
    }

    /**
     * The reports of the organization for the period, version and data type, in template order;
     * the extra filter narrows them further. The organization view does not change which
     * reports an organization has. With onlyTask, only the reports of tasks (processtype).
     */
    public List<ReportEntryDto> getWorkbenchReportList(Long modelId, Long periodId, Long versionId, Long datatypeId,
            Long entityId, Long orgViewId, boolean onlyTask, QFilter filter) {
        // QFilter.and adds to this same filter, so each later condition is joined with AND into
        // query.
        QFilter query = new QFilter("model", "=", modelId).and("entity", "=", entityId);
        // Null and 0 both mean no choice: a period id of 0 puts reports of every period in the
        // list.
        if (periodId != null && periodId != 0L) {
            query.and("period", "=", periodId);
        }
        if (versionId != null && versionId != 0L) {
            query.and("version", "=", versionId);
        }
        if (datatypeId != null && datatypeId != 0L) {
            query.and("datatype", "=", datatypeId);
        }
        if (onlyTask) {
            query.and("processtype", "=", ProcessTypeEnum.TASK.getNumber());
        }
        if (filter != null) {
            query.and(filter);
        }
        List<ReportEntryDto> reports = new ArrayList<>(16);
        // Rows come back ordered by template number, and the list keeps that order because each
        // row is appended in turn.
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", FIELDS, query.toArray(), "template.number")) {
            ReportEntryDto dto = new ReportEntryDto();
            dto.setReportProcessId(row.getLong("id"));
            dto.setStatus(row.getString("status"));
            // The stored process type text becomes a ProcessTypeEnum, the same enum whose TASK
            // number the onlyTask condition uses.
            dto.setProcessType(ProcessTypeEnum.getProcessTypeByNumber(row.getString("processtype")));
            dto.setApproveDesc(row.getString("approvedesc"));
            dto.setModifier(row.getString("modifier.name"));
            // Dates become text in the yyyy-MM-dd HH:mm:ss form, so the DTO carries strings rather
            // than Date objects.
            dto.setModifyDate(DateTimeUtils.format(row.getDate("modifydate"), "yyyy-MM-dd HH:mm:ss"));
            dto.setSubmitDate(DateTimeUtils.format(row.getDate("submitdate"), "yyyy-MM-dd HH:mm:ss"));
            dto.setSubmitUser(row.getString("submituser.name"));
            dto.setSubmitEntity(row.getString("submitentity.name"));
            // getLong gives 0 when the report has no approval bill, and that 0 is stored as null
            // so callers can test for a missing bill; a bill id of 42 passes through as it is.
            long billId = row.getLong("approvebill");
            dto.setApproveBillId(billId == 0L ? null : billId);
            dto.setApproveBill(row.getString("approvebill.billno"));
            dto.setTemplateId(row.getLong("template.id"));
            dto.setTemplateNumber(row.getString("template.number"));
            dto.setTemplateName(row.getString("template.name"));
            dto.setTemplateType(row.getString("template.templatetype"));
            dto.setTemplateCategory(row.getLong("template.templatecatalog"));
            dto.setEntityId(row.getLong("entity.id"));
            dto.setEntityName(row.getString("entity.name"));
            dto.setPeriodId(row.getLong("period.id"));
            dto.setPeriodName(row.getString("period.name"));
            dto.setVersionId(row.getLong("version.id"));
            dto.setVersionName(row.getString("version.name"));
            dto.setDatatypeId(row.getLong("datatype.id"));
            dto.setDatatypeName(row.getString("datatype.name"));
            reports.add(dto);
        }
        // where each report comes from (a task or a scheme), as the page opens it
        WorkbenchEditDataService.getInstance().fillReportProcessQuote(modelId, reports);
        return reports;
    }
}
