package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineReportUnique;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;

/**
 * The stored results of examine checks of reports (entity eb_examine_result_report: model,
 * reportprocess, approvebillid, examine, status = result index, annotation, annotationremark,
 * annotationtime, ...).
 */
public class ExamineCheckReportServiceImpl {

    static final String REPORT = "eb_examine_result_report";
    static final String ANNOTATION = "eb_examine_annotation";

    private static final ExamineCheckReportServiceImpl INSTANCE = new ExamineCheckReportServiceImpl();
    private static final String V1_FIELDS = "id,status,examine.number,annotationremark";

    public static ExamineCheckReportServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The check results of one report. */
    public List<ExamineCheckReportV1> queryCheckReportByReportProcessV1(Long reportProcessId) {
        return queryV1(new QFilter("reportprocess", "=", reportProcessId));
    }

    /** The check results of the reports. */
    public List<ExamineCheckReportV1> queryCheckReportByReportProcessListV1(List<Long> reportProcessIds) {
        return queryV1(new QFilter("reportprocess", "in", reportProcessIds));
    }

    /** The check results of the ids. */
    public List<ExamineCheckReportV1> queryCheckReportByListV1(List<Long> ids) {
        return queryV1(new QFilter("id", "in", ids));
    }

    private List<ExamineCheckReportV1> queryV1(QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(REPORT, V1_FIELDS, new QFilter[]{filter}, "examine.number");
        List<ExamineCheckReportV1> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> values = new HashMap<>(8);
            values.put("id", row.getLong("id"));
            values.put("examineNumber", row.getString("examine.number"));
            values.put("annotationRemark", row.getString("annotationremark"));
            ExamineCheckResultEnum result = result(row.getInt("status"));
            values.put("examineCheckResultEnum", result == null ? null : result.name());
            list.add(ExamineBeans.bean(values, ExamineCheckReportV1.class));
        }
        return list;
    }

    static ExamineCheckResultEnum result(int index) {
        for (ExamineCheckResultEnum value : ExamineCheckResultEnum.values()) {
            if (value.getIndex() == index) {
                return value;
            }
        }
        return null;
    }

    /**
     * Deletes the check results of reports (of the report and approve bill of each, or of the
     * report alone when no bill is given); with examine numbers only those examines' results.
     */
    public void deleteCheckReport(List<ExamineReportUnique> reports, Collection<String> examineNumbers) {
        for (ExamineReportUnique report : reports) {
            QFilter filter = new QFilter("reportprocess", "=", report.getReportProcessId());
            if (report.getApproveBillId() != null && report.getApproveBillId() != 0L) {
                filter.and("approvebillid", "=", report.getApproveBillId());
            }
            if (examineNumbers != null && !examineNumbers.isEmpty()) {
                filter.and("examine.number", "in", examineNumbers);
            }
            DeleteServiceHelper.delete(REPORT, new QFilter[]{filter});
        }
    }

    /** Status and examine of the given check results of the model. */
    public DynamicObjectCollection getProcessMapNew(Long modelId, List<Long> ids) {
        QFilter filter = new QFilter("model", "=", modelId).and("id", "in", ids);
        return QueryServiceHelper.query(REPORT, "id,status,reportprocess,examine.number", new QFilter[]{filter});
    }

    /**
     * Deletes the annotation records with these ids (the results that point at them are cleared
     * by the caller). Gives the number of annotations deleted.
     */
    public int delAnnotationInfoV1(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        QFilter[] filter = new QFilter[]{new QFilter("id", "in", ids)};
        int count = QueryServiceHelper.query(ANNOTATION, "id", filter).size();
        DeleteServiceHelper.delete(ANNOTATION, filter);
        return count;
    }
}
