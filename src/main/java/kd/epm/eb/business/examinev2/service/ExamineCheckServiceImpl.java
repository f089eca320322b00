/*
 * Rates check ranges of reports, each range made of four dimension members: entity, budget period,
 * version and data type. getReportCheckRange reads each report process's members and nests them
 * into maps that ExamineBeans turns into ReportCheckRange beans. singleCheck and multiCheck read
 * the model id from the request and pass each range to check. check finds the matching report
 * processes, reads their stored statuses and keeps the one that worse ranks highest.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;

/**
 * Check ranges of reports and the check result of a range.
 * <p>
 * A report's range is its org, period, version and data type. The result of a range is the
 * worst stored examine result (eb_examine_result_report) of the reports of the model in that range;
 * the formulas themselves are evaluated by the examine engine, which stores those results.
 */
public class ExamineCheckServiceImpl {

    private static final ExamineCheckServiceImpl INSTANCE = new ExamineCheckServiceImpl();
    /**
     * DIMS and FIELDS must keep the same length and order, because index i pairs a dimension
     * number with the eb_reportprocess field that holds its member number; both
     * getReportCheckRange and check rely on this pairing.
     */
    private static final String[] DIMS = {"Entity", "BudgetPeriod", "Version", "DataType"};
    private static final String[] FIELDS = {"entity.number", "period.number", "version.number", "datatype.number"};

    public static ExamineCheckServiceImpl getInstance() {
        return INSTANCE;
    }

    /** One range per report of the request. */
    public List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest request) {
        // The result is an empty list when the request has no report list, and a report whose
        // reportProcessId list is null or empty adds no range.
        List<ReportCheckRange> ranges = new ArrayList<>();
        List<Object> reportList = ExamineBeans.field(request, "reportList");
        if (reportList == null) {
            return ranges;
        }
        for (Object report : reportList) {
            List<Long> ids = ExamineBeans.field(report, "reportProcessId");
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            // Each matching report process row gives its own range, so a report with ids [1, 2]
            // that both exist yields two ranges.
            for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id," + String.join(",", FIELDS),
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                // members follows FIELDS order, so members[i] is the member of DIMS[i]; a null
                // field stays null, and check then puts no condition on that dimension.
                String[] members = new String[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    members[i] = row.getString(FIELDS[i]);
                }
                Map<String, Object> relation = new HashMap<>(2);
                relation.put("dimNumbers", DIMS);
                relation.put("memberRelationList", Collections.singletonList(members));
                Map<String, Object> checkRange = new HashMap<>(1);
                checkRange.put("relationList", Collections.singletonList(relation));
                Map<String, Object> range = new HashMap<>(2);
                range.put("checkRangeList", Collections.singletonList(checkRange));
                ranges.add(ExamineBeans.bean(range, ReportCheckRange.class));
            }
        }
        return ranges;
    }

    /** The result of one range. */
    public ExamineCheckReport singleCheck(SingleExamineCheckRequest request) {
        Long modelId = ExamineBeans.field(request, "modelId");
        // A null range gives Pass with a null report id and bill id.
        return check(modelId, ExamineBeans.field(request, "reportCheckRange"));
    }

    /** The result of each range. */
    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        Long modelId = ExamineBeans.field(request, "modelId");
        List<ReportCheckRange> ranges = ExamineBeans.field(request, "reportCheckRangeList");
        List<ExamineCheckReport> reports = new ArrayList<>();
        // A null range list gives an empty result; otherwise each range is checked on its own, in
        // list order.
        if (ranges != null) {
            for (ReportCheckRange range : ranges) {
                reports.add(check(modelId, range));
            }
        }
        return reports;
    }

    private ExamineCheckReport check(Long modelId, ReportCheckRange range) {
        // Starting at Pass means a range that matches no report, or only reports without stored
        // results, reports Pass.
        ExamineCheckResultEnum worst = ExamineCheckResultEnum.Pass;
        // reportId and billId end up as those of the last report process scanned across all
        // relations, not of the one holding the worst result.
        Long reportId = null;
        Long billId = null;
        if (range != null && range.getCheckRangeList() != null) {
            for (CheckRange checkRange : range.getCheckRangeList()) {
                for (ReportRelation relation : checkRange.getRelationList()) {
                    List<String> dims = Arrays.asList(relation.getDimNumbers());
                    for (String[] members : relation.getMemberRelationList()) {
                        QFilter filter = new QFilter("model", "=", modelId);
                        // Members are matched by dimension number, not by position, so dimNumbers
                        // may come in any order. A dimension that is absent, past the end of
                        // members, or null adds no condition, which widens the match. For example,
                        // dimNumbers {"Version","Entity"} with members {"V1","E1"} filters only
                        // version.number = V1 and entity.number = E1.
                        for (int i = 0; i < DIMS.length; i++) {
                            int at = dims.indexOf(DIMS[i]);
                            if (at >= 0 && at < members.length && members[at] != null) {
                                filter.and(FIELDS[i], "=", members[at]);
                            }
                        }
                        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,approvebill", new QFilter[]{filter})) {
                            reportId = report.getLong("id");
                            billId = report.getLong("approvebill");
                            for (DynamicObject result : QueryServiceHelper.query(ExamineCheckReportServiceImpl.REPORT, "status",
                                    new QFilter[]{new QFilter("reportprocess", "=", reportId)})) {
                                // A status whose index matches no enum constant comes back null
                                // and is skipped.
                                ExamineCheckResultEnum value = ExamineCheckReportServiceImpl.result(result.getInt("status"));
                                if (value != null && worse(value, worst)) {
                                    worst = value;
                                }
                            }
                        }
                    }
                }
            }
        }
        Map<String, Object> values = new HashMap<>(4);
        values.put("examineCheckResultEnum", worst.name());
        values.put("reportProcessId", reportId);
        values.put("approveBillId", billId);
        return ExamineBeans.bean(values, ExamineCheckReport.class);
    }

    /** A failing result is worse than a passing one; among equals the higher index is worse. */
    private static boolean worse(ExamineCheckResultEnum a, ExamineCheckResultEnum b) {
        // For example, a failing result with index 1 beats a passing one with index 3, and between
        // two failing results index 3 beats index 1.
        if (a.isPass() != b.isPass()) {
            return !a.isPass();
        }
        return a.getIndex() > b.getIndex();
    }
}
