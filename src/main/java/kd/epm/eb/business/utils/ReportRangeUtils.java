/*
 * Builds the examine check range of an open report as rows of member numbers over a list of
 * dimension numbers. The report's org and period, and its data type and version when given, each
 * add a one-number list. Page dimensions from the spread manager that are not already set then add
 * their numbers. The lists are expanded into every combination, placed in nested maps and
 * converted to ReportCheckRange through a fastjson round trip.
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The range an examine check of an open report covers: the report's org and period (and data
 * type and version), and the members of the report's other page dimensions, as the cartesian
 * product of the member numbers.
 */
public class ReportRangeUtils {

    private ReportRangeUtils() {
    }

    /** The range of a report by its org (in a view) and period. */
    public static ReportCheckRange getReportRange(Long modelId, Long processId, Long entityId, Long entityViewId, Long periodId,
                                                  ITemplateModel templateModel, IEbSpreadManager spreadManager, IPageCache pageCache) {
        // Passing null for data type and version leaves those two dimensions out of the range
        // entirely.
        return getReportRangeForExamineInReport(modelId, processId, entityId, entityViewId, periodId, null, null,
                templateModel, spreadManager, pageCache);
    }

    /** The range of a report by its org (in a view), period, data type and version. */
    public static ReportCheckRange getReportRangeForExamineInReport(Long modelId, Long processId, Long entityId, Long entityViewId,
                                                                    Long periodId, Long dataTypeId, Long versionId,
                                                                    ITemplateModel templateModel, IEbSpreadManager spreadManager,
                                                                    IPageCache pageCache) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Insertion order fixes the dimension order: Entity, BudgetPeriod, DataType, Version, then
        // the page dimensions. That order becomes dimNumbers and the column order of every row.
        Map<String, List<String>> members = new LinkedHashMap<>();
        // A null view id is passed as 0L, the same view id the period, data type and version
        // lookups use.
        put(members, "Entity", modelCache.getMember("Entity", entityViewId == null ? 0L : entityViewId, entityId));
        put(members, "BudgetPeriod", modelCache.getMember("BudgetPeriod", 0L, periodId));
        // An id that finds no member adds nothing. The dimension is then absent rather than empty,
        // because an empty list would make the product yield no rows at all.
        put(members, "DataType", dataTypeId == null ? null : modelCache.getMember("DataType", 0L, dataTypeId));
        put(members, "Version", versionId == null ? null : modelCache.getMember("Version", 0L, versionId));
        Map<String, Set<String>> pageMembers = spreadManager == null ? null : spreadManager.getAlldimensionWithMembers();
        if (pageMembers != null) {
            pageMembers.forEach((dim, numbers) -> {
                // Dimensions already filled from the ids keep their single number. Null or empty
                // page sets are skipped for the same empty-product reason.
                if (!members.containsKey(dim) && numbers != null && !numbers.isEmpty()) {
                    members.put(dim, new ArrayList<>(numbers));
                }
            });
        }
        if (members.isEmpty()) {
            return null;
        }
        // Example: Entity [E1], BudgetPeriod [P1], Account [A1, A2] gives dims [Entity,
        // BudgetPeriod, Account] and rows [E1, P1, A1] and [E1, P1, A2].
        String[] dims = members.keySet().toArray(new String[0]);
        List<String[]> rows = new ArrayList<>();
        product(members, dims, 0, new String[dims.length], rows);
        Map<String, Object> relation = new HashMap<>(2);
        relation.put("dimNumbers", dims);
        relation.put("memberRelationList", rows);
        Map<String, Object> checkRange = new HashMap<>(1);
        checkRange.put("relationList", Collections.singletonList(relation));
        Map<String, Object> range = new HashMap<>(1);
        range.put("checkRangeList", Collections.singletonList(checkRange));
        range.put("reportProcessIds", Collections.singletonList(processId));
        // The JSON shape is {checkRangeList: [{relationList: [{dimNumbers, memberRelationList}]}],
        // reportProcessIds: [processId]}. SupportNonPublicField lets fastjson fill non-public
        // fields of ReportCheckRange.
        return JSON.parseObject(JSON.toJSONString(range), ReportCheckRange.class, Feature.SupportNonPublicField);
    }

    private static void put(Map<String, List<String>> members, String dim, Member member) {
        if (member != null) {
            members.put(dim, Collections.singletonList(member.getNumber()));
        }
    }

    /**
     * The recursion fixes one dimension per level, depth first, and writes into a single shared
     * row array. A full row is cloned at the last level; without the clone every stored row would
     * be the same array holding the last combination. The row count is the product of the list
     * sizes.
     */
    private static void product(Map<String, List<String>> members, String[] dims, int at, String[] row, List<String[]> rows) {
        if (at == dims.length) {
            rows.add(row.clone());
            return;
        }
        for (String number : members.get(dims[at])) {
            row[at] = number;
            product(members, dims, at + 1, row, rows);
        }
    }
}
