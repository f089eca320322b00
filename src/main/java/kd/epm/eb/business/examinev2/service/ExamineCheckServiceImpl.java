package kd.epm.eb.business.examinev2.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.examine.bo.ExamineViewMember;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.MultiExamineCheckRequest;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRangeRequest;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.examine.request.SingleExamineCheckRequest;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Check ranges of reports and the check result of a range.
 * <p>
 * A report's range is its org, period, version and data type, and names its report. Each report that a range names is
 * checked: every examine of its template (eb_examine: formula such as "[A1]>[A2]", the references
 * read as ExamineServiceHelper reads them) is evaluated on the cube's figures of the report's members;
 * each result is stored in eb_examine_result_report (in place of the report's earlier ones). The
 * result of a range is the worst, null when no examine relates to its reports.
 */
public class ExamineCheckServiceImpl {

    private static final ExamineCheckServiceImpl INSTANCE = new ExamineCheckServiceImpl();
    private static final String[] DIMS = {"Entity", "BudgetPeriod", "Version", "DataType"};
    private static final String[] FIELDS = {"entity.number", "period.number", "version.number", "datatype.number"};

    public static ExamineCheckServiceImpl getInstance() {
        return INSTANCE;
    }

    /** One range per report of the request. */
    public List<ReportCheckRange> getReportCheckRange(ReportCheckRangeRequest request) {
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
            for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id," + String.join(",", FIELDS),
                    new QFilter[]{new QFilter("id", "in", ids)})) {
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
                range.put("reportProcessIds", Collections.singletonList(row.getLong("id")));
                ranges.add(ExamineBeans.bean(range, ReportCheckRange.class));
            }
        }
        return ranges;
    }

    /** The result of one range; null when no examine relates to its reports. */
    public ExamineCheckReport singleCheck(SingleExamineCheckRequest request) {
        Long modelId = ExamineBeans.field(request, "modelId");
        return check(modelId, ExamineBeans.field(request, "reportCheckRange"), new HashSet<>());
    }

    /** The result of each range that an examine relates to (a report in two ranges counts in the first). */
    public List<ExamineCheckReport> multiCheck(MultiExamineCheckRequest request) {
        Long modelId = ExamineBeans.field(request, "modelId");
        List<ReportCheckRange> ranges = ExamineBeans.field(request, "reportCheckRangeList");
        List<ExamineCheckReport> reports = new ArrayList<>();
        Set<Long> checked = new HashSet<>();
        if (ranges != null) {
            for (ReportCheckRange range : ranges) {
                ExamineCheckReport report = check(modelId, range, checked);
                if (report != null) {
                    reports.add(report);
                }
            }
        }
        return reports;
    }

    /** The worst result of the reports that the range names not checked yet (each checked once); null when no examine relates to them. */
    private ExamineCheckReport check(Long modelId, ReportCheckRange range, Set<Long> checked) {
        ExamineCheckResultEnum worst = null;
        Long reportId = null;
        Long billId = null;
        if (range != null && range.getCheckRangeList() != null) {
            for (CheckRange checkRange : range.getCheckRangeList()) {
                for (ReportRelation relation : checkRange.getRelationList()) {
                    List<String> dims = Arrays.asList(relation.getDimNumbers());
                    for (String[] members : relation.getMemberRelationList()) {
                        QFilter filter = new QFilter("model", "=", modelId).and("id", "in", ExamineBeans.field(range, "reportProcessIds"));
                        for (int i = 0; i < DIMS.length; i++) {
                            int at = dims.indexOf(DIMS[i]);
                            if (at >= 0 && at < members.length && members[at] != null) {
                                filter.and(FIELDS[i], "=", members[at]);
                            }
                        }
                        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,approvebill,template,template.dataset,"
                                + String.join(",", FIELDS), new QFilter[]{filter})) {
                            if (!checked.add(report.getLong("id"))) {
                                continue;
                            }
                            ExamineCheckResultEnum value = examine(modelId, report);
                            if (value != null && (worst == null || worse(value, worst))) {
                                worst = value;
                                reportId = report.getLong("id");
                                billId = report.getLong("approvebill");
                            }
                        }
                    }
                }
            }
        }
        if (worst == null) {
            return null;
        }
        Map<String, Object> values = new HashMap<>(4);
        values.put("examineCheckResultEnum", worst.name());
        values.put("reportProcessId", reportId);
        values.put("approveBillId", billId);
        return ExamineBeans.bean(values, ExamineCheckReport.class);
    }

    /**
     * Evaluates the examines of the report's template on the cube's figures of the report's members and stores each
     * result in place of the report's earlier ones; the worst, null when no examine relates to the template.
     */
    private ExamineCheckResultEnum examine(Long modelId, DynamicObject report) {
        DynamicObjectCollection examines = QueryServiceHelper.query(ExamineServiceImpl.EXAMINE, "id,number,formula",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("template", "=", report.getLong("template"))}, "number");
        DeleteServiceHelper.delete(ExamineCheckReportServiceImpl.REPORT, new QFilter[]{new QFilter("reportprocess", "=", report.getLong("id"))});
        Map<String, Set<String>> members = new LinkedHashMap<>();
        List<String> range = new ArrayList<>(DIMS.length);
        for (int i = 0; i < DIMS.length; i++) {
            String member = report.getString(FIELDS[i]);
            if (member != null && !member.isEmpty()) {
                members.put(DIMS[i], Collections.singleton(member));
                range.add(DIMS[i] + "." + member);
            }
        }
        ExamineCheckResultEnum worst = null;
        List<DynamicObject> results = new ArrayList<>(examines.size());
        for (DynamicObject examine : examines) {
            String formula = examine.getString("formula");
            Matcher symbol = formula == null ? null : SYMBOL.matcher(formula);
            if (symbol == null || !symbol.find()) {
                continue;
            }
            BigDecimal left = value(new Parse2RPN(formula.substring(0, symbol.start())).parse(), modelId, report.getLong("template.dataset"), members);
            BigDecimal right = value(new Parse2RPN(formula.substring(symbol.end())).parse(), modelId, report.getLong("template.dataset"), members);
            int compared = left.compareTo(right);
            boolean pass;
            switch (symbol.group()) {
                case ">": pass = compared > 0; break;
                case ">=": pass = compared >= 0; break;
                case "<": pass = compared < 0; break;
                case "<=": pass = compared <= 0; break;
                case "<>":
                case "!=": pass = compared != 0; break;
                default: pass = compared == 0; break;
            }
            ExamineCheckResultEnum result = pass ? ExamineCheckResultEnum.Pass : ExamineCheckResultEnum.NoPass;
            worst = worst == null || worse(result, worst) ? result : worst;
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ExamineCheckReportServiceImpl.REPORT);
            row.set("model", modelId);
            row.set("reportprocess", report.getLong("id"));
            row.set("approvebillid", report.getLong("approvebill"));
            row.set("template", report.getLong("template"));
            row.set("examine", examine.getLong("id"));
            row.set("status", result.getIndex());
            row.set("leftvalue", left.stripTrailingZeros().toPlainString());
            row.set("symbol", symbol.group());
            row.set("rightvalue", right.stripTrailingZeros().toPlainString());
            row.set("difference", left.subtract(right).stripTrailingZeros().toPlainString());
            row.set("dimrange", "[" + String.join(",", range) + "]");
            results.add(row);
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        return worst;
    }

    /** The comparison of an examine formula's two sides. */
    private static final Pattern SYMBOL = Pattern.compile(">=|<=|<>|!=|==|=|>|<");

    /**
     * The value of one side of a formula, parsed as the rules' formulas are (Parse2RPN): numbers, references
     * ("[Dim.Member,...]", the cube's figure of the report's members with the reference's, summed over the dimensions
     * left open), + - * / and brackets.
     */
    private static BigDecimal value(IExpress e, Long modelId, Long datasetId, Map<String, Set<String>> members) {
        if (e instanceof NumberExpr) {
            return ((NumberExpr) e).getValue();
        }
        if (e instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) e;
            BigDecimal l = value(b.getLeft(), modelId, datasetId, members);
            BigDecimal r = value(b.getRight(), modelId, datasetId, members);
            return "+".equals(b.getOperator()) ? l.add(r) : "-".equals(b.getOperator()) ? l.subtract(r)
                    : "*".equals(b.getOperator()) ? l.multiply(r) : l.divide(r, MathContext.DECIMAL64);
        }
        Map<String, Set<String>> scope = new LinkedHashMap<>(members);
        ExamineServiceHelper.mapDimMembNums(null, Collections.singletonList(((MdxMemberExpr) e).getName()), null, null)
                .forEach((dim, refs) -> scope.put(dim, refs.stream().map(ExamineViewMember::getMemberNum).collect(Collectors.toSet())));
        BigDecimal sum = BigDecimal.ZERO;
        for (BGCell cell : OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, scope))) {
            if (cell.getValue() instanceof Number) {
                sum = sum.add(new BigDecimal(cell.getValue().toString()));
            }
        }
        return sum;
    }

    /** A failing result is worse than a passing one; among equals the higher index is worse. */
    private static boolean worse(ExamineCheckResultEnum a, ExamineCheckResultEnum b) {
        if (a.isPass() != b.isPass()) {
            return !a.isPass();
        }
        return a.getIndex() > b.getIndex();
    }
}
