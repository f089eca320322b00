/*
 * Turns report filter conditions (a member with a range, grouped by dimension) into sets of member
 * numbers and uses those sets to decide which rows and columns of a report to hide. membersOf
 * expands each condition through the model cache into the members of its range, and
 * getFilterMember, resolveFilterMember and the dynamic hiding routine all build on it. passes then
 * checks the members of a row or column against the sets; a dimension with no set, or an empty
 * one, puts no limit on it. Dynamic reports read rows and columns from the first sheet and hide
 * them on the container directly. Fixed reports only add shifted indexes to sets the caller passes
 * in.
 */
package kd.epm.eb.spread.utils;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.common.cache.impl.Member;
import java.util.TreeSet;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.IPageCache;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting.FloatInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/** Filters of reports: the members the filter conditions stand for, and the rows and columns they hide. */
public class ReportDimFilterUtils {

    /**
     * Whether the rows of a float range that floated no row are hidden by the filter: a floating
     * dimension of the range has none of the filter's members of that dimension in its ranges.
     */
    public static boolean floatRowNeedHidden(FloatInfo floatInfo, List<Map<String,Set<String>>> templateFilter, ITemplateModel templateModel, Long processId, String processType, IEbSpreadManager spreadManager, String areaRangeStart) {
        if (floatInfo == null || floatInfo.getPartition() == null || templateFilter == null || spreadManager == null) {
            return false;
        }
        for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
            if (entry.getDimension() == null) {
                continue;
            }
            String dimNumber = entry.getDimension().getNumber();
            Set<String> scope = new LinkedHashSet<>();
            // The scope is the set of member numbers this entry resolves to at the area's starting
            // range.
            spreadManager.resolveScopeByDimensionEntry(entry, areaRangeStart, null).forEach(member -> scope.add(member.getNumber()));
            for (Map<String, Set<String>> filter : templateFilter) {
                Set<String> allowed = filter.get(dimNumber);
                // A filter hides the float only when it names members of this dimension and none
                // of them lies in the scope. For example, filter {Entity: A, B} against scope {C,
                // D} returns true, while against {B, C} the loop moves on to the next filter.
                if (allowed != null && !allowed.isEmpty() && allowed.stream().noneMatch(scope::contains)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The filter of a report opened on a page: the one kept for it (filterMemberCache, the
     * serialized conditions by dimension), else the report's organisation and those below it
     * ("Entity$default") when the template filters on the organisation.
     */
    public static Map<String,List<MemberCondition>> getDefaultFilter(Object filterMemberCache, IModelCacheHelper modelCache, String entityNumber, ITemplateModel templateModel, IPageCache pageCache, Long processId, Long orgViewId) {
        // The kept filter is used only when it is a non-empty String that deserializes to a
        // non-null map; otherwise the default below is built.
        if (filterMemberCache instanceof String && !((String) filterMemberCache).isEmpty()) {
            Map<String, List<MemberCondition>> cached = ObjectSerialUtil.deSerializedBytes((String) filterMemberCache);
            if (cached != null) {
                return cached;
            }
        }
        Map<String, List<MemberCondition>> filter = new LinkedHashMap<>(4);
        List<MemberCondition> entity = getDefaultFilterEntity(modelCache, entityNumber, templateModel, orgViewId);
        if (!entity.isEmpty()) {
            // The key carries the "$default" suffix, so it differs from the plain Entity dimension
            // key; an empty entity list adds no key, and the map is then returned empty.
            filter.put(SysDimensionEnum.Entity.getNumber() + "$default", entity);
        }
        return filter;
    }

    /** The report's organisation and every one below it, as the filter of a template that filters on the organisation; none else. */
    public static List<MemberCondition> getDefaultFilterEntity(IModelCacheHelper modelCache, String entityNumber, ITemplateModel templateModel, Long orgViewId) {
        List<MemberCondition> conditions = new ArrayList<>(1);
        if (entityNumber == null || templateModel == null || templateModel.getFilterDims() == null
                || !templateModel.getFilterDims().contains(SysDimensionEnum.Entity.getNumber())) {
            return conditions;
        }
        Member entity = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, entityNumber);
        if (entity != null) {
            // The range is stored as the text of RangeEnum.ALL's index, the form membersOf parses
            // back with Integer.parseInt.
            conditions.add(new MemberCondition(orgViewId, entity.getId(), entity.getNumber(), entity.getName(), String.valueOf(RangeEnum.ALL.getIndex())));
        }
        return conditions;
    }

    /**
     * The ids of the members a filter dimension of the report can take in the view: its default
     * member (the one the report was opened on) and every member below it; all members of the
     * dimension in the view when it has no default member.
     */
    public static Set<Long> getFilterId(Long viewId, String dimNumber, Map<String, Long> defaultMember, ITemplateModel templateModel,
            IEbSpreadManager manager, Long taskProcessId, String processType) {
        Set<Long> ids = new LinkedHashSet<>();
        IModelCacheHelper cache = manager == null ? null : manager.getModelCacheHelper();
        if (cache == null) {
            return ids;
        }
        Long memberId = defaultMember == null ? null : defaultMember.get(dimNumber);
        // A missing or zero default id counts as no default member, so every member of the
        // dimension in the view is taken; otherwise the default is expanded with range ALL.
        List<Member> members = memberId == null || memberId == 0L ? cache.getMembers(viewId, dimNumber)
                : cache.getMember(dimNumber, viewId, memberId, RangeEnum.ALL.getIndex());
        if (members != null) {
            for (Member member : members) {
                ids.add(member.getId());
            }
        }
        return ids;
    }

    /**
     * Collects the union of the expanded member numbers of dimNumber over all filter areas, in
     * first-seen order; areas that lack the dimension add nothing.
     */
    public static Set<String> getFilterMember(List<Map<String,List<MemberCondition>>> filters, MemberPropCache propCache, IModelCacheHelper cache, String dimNumber, IEbSpreadManager manager, String entityNumber) {
        Set<String> result = new LinkedHashSet<>();
        if (filters != null) {
            for (Map<String, List<MemberCondition>> area : filters) {
                if (area.get(dimNumber) != null) {
                    result.addAll(membersOf(dimNumber, area.get(dimNumber), cache, manager));
                }
            }
        }
        return result;
    }

    /**
     * Hides the value rows and columns of a dynamic report whose members the filters leave out.
     * The returned map always holds "row" and "col", as ascending TreeSets, even when nothing is
     * hidden.
     */
    public static Map<String, Set<Integer>> handleDynamicReportProcessFilterHidden(IEbSpreadManager manager, List<Map<String,List<MemberCondition>>> filters, ISpreadContainer container, String entityNumber, List<String> filterDims) {
        Map<String, Set<Integer>> hidden = new LinkedHashMap<>();
        hidden.put("row", new TreeSet<>());
        hidden.put("col", new TreeSet<>());
        // With nothing to filter, or no first sheet, the two empty sets are returned and nothing
        // is hidden.
        if (manager == null || filters == null || filters.isEmpty() || manager.getEbook() == null || manager.getEbook().getSheet(0) == null) {
            return hidden;
        }
        IModelCacheHelper cache = manager.getModelCacheHelper();
        Map<String, Set<String>> allowed = new LinkedHashMap<>();
        for (Map<String, List<MemberCondition>> area : filters) {
            for (Map.Entry<String, List<MemberCondition>> e : area.entrySet()) {
                // A null or empty filterDims lets every dimension filter. Sets for one dimension
                // from several areas are merged, so a row passes if its member appears in any
                // area.
                if (filterDims == null || filterDims.isEmpty() || filterDims.contains(e.getKey())) {
                    allowed.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(membersOf(e.getKey(), e.getValue(), cache, manager));
                }
            }
        }
        ISheet sheet = manager.getEbook().getSheet(0);
        // Scanning starts at the value area, so header rows and columns are never hidden.
        for (int r = sheet.getValueAreaRowStart(); r < sheet.getRealMaxRows(); r++) {
            if (!passes(manager.getRowpartitionDimMemsByRow(r), allowed)) {
                hidden.get("row").add(r);
            }
        }
        for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
            if (!passes(manager.getColpartitionDimMemsByCol(c), allowed)) {
                hidden.get("col").add(c);
            }
        }
        // A null container means the indexes are only computed; hide calls are sent only for
        // non-empty sets.
        if (container != null) {
            if (!hidden.get("row").isEmpty()) {
                container.setRowsVisible(new ArrayList<>(hidden.get("row")), false);
            }
            if (!hidden.get("col").isEmpty()) {
                container.setColumnsVisible(new ArrayList<>(hidden.get("col")), false);
            }
        }
        return hidden;
    }

    /**
     * The rows and columns of an area whose members the filter leaves out (sheet indexes, moved by
     * offset); rows are kept when the areas share rows ("row").
     */
    public static void handleFixReportProcessFilterHidden(MultiAreaManager areaManager, List<Map<String,Set<String>>> filterMembers, String areaOverLap, Map<String,Long> dimensionViews, int offset, Set<Integer> rowHidden, Set<Integer> colHidden) {
        // Early returns leave rowHidden and colHidden exactly as the caller passed them.
        if (areaManager == null || filterMembers == null || filterMembers.isEmpty() || areaManager.getValueAreaStart() == null) {
            return;
        }
        Map<String, Set<String>> allowed = new LinkedHashMap<>();
        for (Map<String, Set<String>> filter : filterMembers) {
            filter.forEach((dim, members) -> {
                // Empty member sets are skipped so they do not turn into a restriction in passes.
                if (members != null && !members.isEmpty()) {
                    allowed.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(members);
                }
            });
        }
        MultiAreaManager.ValueArea start = areaManager.getValueAreaStart();
        if (!"row".equals(areaOverLap)) {
            // Area rows count from 0; the sheet row is data_row_start + r + offset, e.g. start 5,
            // r 2 and offset 3 give row 10.
            for (int r = 0; r < areaManager.getRowpartitionDimMems().size(); r++) {
                if (!passes(areaManager.getRowpartitionDimMemsByRow(r), allowed)) {
                    rowHidden.add(start.getData_row_start() + r + offset);
                }
            }
        }
        // Columns are checked even when rows are shared, using the same shift from data_col_start.
        for (int c = 0; c < areaManager.getColpartitionDimMems().size(); c++) {
            if (!passes(areaManager.getColpartitionDimMemsByCol(c), allowed)) {
                colHidden.add(start.getData_col_start() + c + offset);
            }
        }
    }

    /**
     * Appends to out one map per filter area, in the same order, from each dimension to its
     * expanded member numbers; out is not cleared, so entries already in it stay.
     */
    public static void resolveFilterMember(List<Map<String,List<MemberCondition>>> filters, MemberPropCache propCache, IModelCacheHelper cache, List<Map<String,Set<String>>> out, Long bizModelId, String entityNumber, IEbSpreadManager manager) {
        if (filters == null || out == null) {
            return;
        }
        for (Map<String, List<MemberCondition>> area : filters) {
            Map<String, Set<String>> numbers = new LinkedHashMap<>();
            for (Map.Entry<String, List<MemberCondition>> e : area.entrySet()) {
                numbers.put(e.getKey(), membersOf(e.getKey(), e.getValue(), cache, manager));
            }
            out.add(numbers);
        }
    }

    /**
     * True when every member of the row or column lies in the allowed set of its dimension, or its
     * dimension has no set or an empty one; an empty members map always passes.
     */
    private static boolean passes(Map<String, CellDimMember> members, Map<String, Set<String>> allowed) {
        for (CellDimMember m : members.values()) {
            Set<String> set = allowed.get(m.getDimNumber());
            if (set != null && !set.isEmpty() && !set.contains(m.getDimMemberNumber())) {
                return false;
            }
        }
        return true;
    }

    /** The member numbers of conditions: each member with its range (itself, children, descendants...). */
    private static Set<String> membersOf(String dim, List<MemberCondition> conditions, IModelCacheHelper cache, IEbSpreadManager manager) {
        Set<String> numbers = new LinkedHashSet<>();
        if (conditions == null) {
            return numbers;
        }
        // The view comes from the spread manager's dimension views, so a null manager queries the
        // cache with a null view.
        Long viewId = manager == null ? null : manager.getDimemsionViews().get(dim);
        for (MemberCondition c : conditions) {
            if (c.getNumber() == null) {
                continue;
            }
            int range = 0;
            try {
                // Blank or non-numeric range text falls back to 0, which is passed to the cache
                // unchanged.
                range = c.getRange() == null || c.getRange().isEmpty() ? 0 : Integer.parseInt(c.getRange().trim());
            } catch (NumberFormatException e) {
                range = 0;
            }
            List<Member> found = cache == null ? null : cache.getMember(dim, viewId, c.getNumber(), range);
            // When the cache yields no members, the condition's own number is kept, so the filter
            // still names it.
            if (found == null || found.isEmpty()) {
                numbers.add(c.getNumber());
            } else {
                for (Member m : found) {
                    numbers.add(m.getNumber());
                }
            }
        }
        return numbers;
    }
}
