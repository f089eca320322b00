/*
 * Reads stored examine check results from ExamineCheckReportServiceImpl.REPORT, always in the
 * order of ORDER, and shapes them into ExamineCheckReportV2 beans through toV2 and
 * ExamineBeans.bean. The flat, grouped and paged views, the total and the id list each run their
 * own fresh query on the same filters, so they agree only as long as the stored data does not
 * change between calls. Grouping keys on the examine number, and sortAndGroup re-sorts beans that
 * are already built. Annotations are read from ExamineCheckReportServiceImpl.ANNOTATION into
 * ExamineAnnotation beans in the same way.
 */
package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.examine.domain.report.ExamineAnnotation;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;

/**
 * The cross view of stored examine check results: the failing results as rows, grouped by
 * examine, and the annotations written on them.
 */
public class ExamineCheckDataServiceImpl {

    private static final ExamineCheckDataServiceImpl INSTANCE = new ExamineCheckDataServiceImpl();
    /**
     * toV2 and queryGroupCrossData read exactly these property names, so a column added there must
     * be added here too.
     */
    private static final String FIELDS = "id,model,reportprocess,status,explain,examine,examine.number,examine.name,template.name,"
            + "dimrange,leftvalue,symbol,rightvalue,difference,showpanel,annotationremark,annotationtime";
    /**
     * The grouping depends on this order: a group's result comes from its first row, and with
     * status descending that is the highest status of the examine. For example, an examine with
     * rows of status 2 and 0 gives a group with result 2.
     */
    private static final String ORDER = "status desc,examine.number,id";

    public static ExamineCheckDataServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Null filters become an empty array, so every stored result is queried.
     */
    private DynamicObjectCollection query(List<QFilter> filters, String fields) {
        return QueryServiceHelper.query(ExamineCheckReportServiceImpl.REPORT, fields,
                filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]), ORDER);
    }

    /** The results as flat rows, worst first. */
    public List<ExamineCheckReportV2> queryCrossData(List<QFilter> filters) {
        List<ExamineCheckReportV2> list = new ArrayList<>();
        for (DynamicObject row : query(filters, FIELDS)) {
            list.add(toV2(row, null));
        }
        return list;
    }

    /** The results grouped by examine: one node per examine with its results as children. */
    public List<ExamineCheckReportV2> queryGroupCrossData(List<QFilter> filters) {
        // A LinkedHashMap keeps the groups in the order in which each examine's first row arrives
        // under ORDER; a null examine number forms a single group of its own.
        Map<String, List<DynamicObject>> byExamine = new LinkedHashMap<>();
        for (DynamicObject row : query(filters, FIELDS)) {
            byExamine.computeIfAbsent(row.getString("examine.number"), k -> new ArrayList<>()).add(row);
        }
        List<ExamineCheckReportV2> groups = new ArrayList<>(byExamine.size());
        for (List<DynamicObject> rows : byExamine.values()) {
            List<ExamineCheckReportV2> children = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                children.add(toV2(row, null));
            }
            // No list is empty, since a list is only created when a row is added to it; the
            // examine-level values (id, result, explain) are taken from this first row only.
            DynamicObject first = rows.get(0);
            Map<String, Object> group = new HashMap<>(8);
            group.put("id", first.getLong("examine"));
            group.put("modelId", first.getLong("model"));
            group.put("result", first.getInt("status"));
            group.put("examineNumber", first.getString("examine.number"));
            group.put("examineName", first.getString("examine.name"));
            group.put("examineExplain", first.getString("explain"));
            group.put("children", children);
            // Each child is built without children, so the tree is at most two levels deep.
            groups.add(ExamineBeans.bean(group, ExamineCheckReportV2.class));
        }
        return groups;
    }

    /** One page (from 1) of the examine groups. */
    public List<ExamineCheckReportV2> queryGroupCrossDataByPage(List<QFilter> filters, int page, int pageSize) {
        List<ExamineCheckReportV2> groups = queryGroupCrossData(filters);
        // The whole grouping is rebuilt for each page. For example, page 3 of size 10 starts at
        // 20: with 15 groups the result is empty, and with 25 groups it is groups 20 to 24. A page
        // of 0 or less is clamped to the first page.
        int from = Math.max(0, (page - 1) * pageSize);
        if (from >= groups.size()) {
            return new ArrayList<>();
        }
        // The sublist is copied so that the caller does not hold a view into the list of groups.
        return new ArrayList<>(groups.subList(from, Math.min(groups.size(), from + pageSize)));
    }

    /** The number of examine groups. */
    public int queryTotal(List<QFilter> filters) {
        // Counts groups the way queryGroupCrossData forms them, by distinct examine number, with
        // null counted once.
        return (int) query(filters, "examine.number").stream().map(row -> row.getString("examine.number")).distinct().count();
    }

    /** The ids of the results. */
    public List<Long> queryCrossDataIds(List<QFilter> filters) {
        List<Long> ids = new ArrayList<>();
        query(filters, "id").forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /** Rows worst first, then by examine number; children likewise. */
    public List<ExamineCheckReportV2> sortAndGroup(List<ExamineCheckReportV2> reports) {
        // Only the result is reversed, so the examine number stays ascending; a null number sorts
        // as an empty string, ahead of the others.
        Comparator<ExamineCheckReportV2> order = Comparator.comparingInt(ExamineCheckReportV2::getResult).reversed()
                .thenComparing(r -> r.getExamineNumber() == null ? "" : r.getExamineNumber());
        List<ExamineCheckReportV2> sorted = new ArrayList<>(reports);
        sorted.sort(order);
        for (ExamineCheckReportV2 report : sorted) {
            if (report.getChildren() != null) {
                // Children are sorted in place, which changes the lists inside the given reports;
                // only the top-level list is a copy.
                report.getChildren().sort(order);
            }
        }
        return sorted;
    }

    /** Deletes the results. */
    public void deleteReport(List<Long> ids) {
        // A null or empty id list deletes nothing, instead of running an "in" filter with no
        // values.
        if (ids != null && !ids.isEmpty()) {
            DeleteServiceHelper.delete(ExamineCheckReportServiceImpl.REPORT, new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    /** The results (report, status) of the reports. */
    public DynamicObjectCollection getReportStatus(List<Long> reportProcessIds) {
        return QueryServiceHelper.query(ExamineCheckReportServiceImpl.REPORT, "reportprocess,status",
                new QFilter[]{new QFilter("reportprocess", "in", reportProcessIds)});
    }

    /** The annotations (eb_examine_annotation: annotator, remark, createtime, dimrange). */
    public List<ExamineAnnotation> queryExamineAnnotation(List<QFilter> filters, String orderBy) {
        List<ExamineAnnotation> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ExamineCheckReportServiceImpl.ANNOTATION,
                "id,annotator.name,remark,createtime,dimrange", filters.toArray(new QFilter[0]), orderBy)) {
            Map<String, Object> values = new HashMap<>(4);
            values.put("annotatorName", row.getString("annotator.name"));
            values.put("annotationRemark", row.getString("remark"));
            values.put("annotationTime", row.getString("createtime"));
            values.put("dimRange", row.getString("dimrange"));
            list.add(ExamineBeans.bean(values, ExamineAnnotation.class));
        }
        return list;
    }

    private ExamineCheckReportV2 toV2(DynamicObject row, List<ExamineCheckReportV2> children) {
        Map<String, Object> values = new HashMap<>(20);
        values.put("id", row.getLong("id"));
        values.put("modelId", row.getLong("model"));
        values.put("result", row.getInt("status"));
        values.put("examineExplain", row.getString("explain"));
        values.put("examineNumber", row.getString("examine.number"));
        values.put("examineName", row.getString("examine.name"));
        values.put("templateName", row.getString("template.name"));
        values.put("dimRange", row.getString("dimrange"));
        values.put("leftValue", row.getString("leftvalue"));
        values.put("symbol", row.getString("symbol"));
        values.put("rightValue", row.getString("rightvalue"));
        values.put("difference", row.getString("difference"));
        String panel = row.getString("showpanel");
        // The panel is stored as JSON array text; null or empty text gives null rather than an
        // empty array.
        values.put("showPanel", panel == null || panel.isEmpty() ? null : JSON.parseArray(panel));
        values.put("annotationRemark", row.getString("annotationremark"));
        values.put("annotationTime", row.getString("annotationtime"));
        values.put("children", children);
        return ExamineBeans.bean(values, ExamineCheckReportV2.class);
    }
}
