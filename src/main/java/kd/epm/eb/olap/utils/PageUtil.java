package kd.epm.eb.olap.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.store.OlapFactTable;

import org.apache.commons.lang3.tuple.Triple;

/** Splits a calculation range (dimension to members) into pages, so that each page is small enough to run at once. */
public class PageUtil {

    /** Pages of the range with at most orgsPerPage entities each (the other dimensions whole). */
    public static List<Map<String, Set<String>>> getPageByOrg(Map<String, Set<String>> range, int orgsPerPage) {
        return split(range, SysDimensionEnum.Entity.getNumber(), Math.max(1, orgsPerPage));
    }

    /** Pages of the range with at most pageSize cells each; the budget period is never split. */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> range, int pageSize) {
        return getPageMapExcludeBpIterator(range, pageSize, Collections.emptyList(), 0);
    }

    /** Pages of at most pageSize cells; neither the budget period nor the relation dimensions are split. */
    public static PageIterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> range, int pageSize,
            List<String> relationDims, int relationCount) {
        Set<String> keep = new LinkedHashSet<>(relationDims == null ? Collections.emptyList() : relationDims);
        keep.add(SysDimensionEnum.BudgetPeriod.getNumber());
        String splitDim = null;
        long kept = 1;
        for (Map.Entry<String, Set<String>> e : range.entrySet()) {
            int size = Math.max(1, e.getValue() == null ? 1 : e.getValue().size());
            if (keep.contains(e.getKey())) {
                kept *= size;
            } else if (splitDim == null || size > (range.get(splitDim) == null ? 1 : range.get(splitDim).size())) {
                splitDim = e.getKey();
            }
        }
        if (splitDim == null) {
            return new PageIterator<>(Collections.singletonList(range));
        }
        long others = kept;
        for (Map.Entry<String, Set<String>> e : range.entrySet()) {
            if (!keep.contains(e.getKey()) && !e.getKey().equals(splitDim)) {
                others *= Math.max(1, e.getValue() == null ? 1 : e.getValue().size());
            }
        }
        int chunk = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.max(1, pageSize) / Math.max(1, others)));
        return new PageIterator<>(split(range, splitDim, chunk));
    }

    private static List<Map<String, Set<String>>> split(Map<String, Set<String>> range, String dim, int chunk) {
        List<Map<String, Set<String>>> pages = new ArrayList<>();
        Set<String> members = range.get(dim);
        if (members == null || members.size() <= chunk) {
            pages.add(range);
            return pages;
        }
        List<String> all = new ArrayList<>(members);
        for (int i = 0; i < all.size(); i += chunk) {
            Map<String, Set<String>> page = new LinkedHashMap<>(range);
            page.put(dim, new LinkedHashSet<>(all.subList(i, Math.min(all.size(), i + chunk))));
            pages.add(page);
        }
        return pages;
    }

    /**
     * The range narrowed to the cells that the rule's right side reads data for (the facts of the
     * rule's data set): each dimension keeps the members found, a dimension that a right term names
     * keeps the range's members; a dimension left without members is dropped. A rule whose right
     * side reads no member keeps the range.
     */
    public static Map<String, Set<String>> getOlapOptRange(Map<String, Set<String>> range, RuleDto ruleDto, IModelCacheHelper modelCache) {
        if (ruleDto.getRightMembers().isEmpty()) {
            return range;
        }
        Map<String, Set<String>> optRange = new LinkedHashMap<>();
        for (Map<String, Set<String>> cells : dataCells(range, ruleDto)) {
            cells.forEach((dim, members) -> optRange.computeIfAbsent(dim, k -> new LinkedHashSet<>()).addAll(members));
        }
        return optRange;
    }

    /**
     * The range narrowed as getOlapOptRange does (empty when a dimension is left without members),
     * with the relation of its rows: the organisation and account dimensions of the range (middle)
     * and the combinations of their members that hold data (right, each in the middle's order).
     */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getOlapRelationPage(Map<String, Set<String>> range,
            RuleDto ruleDto, IModelCacheHelper modelCache, int maxExecuteTime, Map<String, String> bpMemberYearMap) {
        List<String> relationDims = new ArrayList<>();
        for (SysDimensionEnum dim : new SysDimensionEnum[] {SysDimensionEnum.Entity, SysDimensionEnum.Account}) {
            if (range.containsKey(dim.getNumber()) && !ruleDto.getRightMembers().isEmpty()) {
                relationDims.add(dim.getNumber());
            }
        }
        Map<String, Set<String>> optRange = getOlapOptRange(range, ruleDto, modelCache);
        if (optRange.size() != range.size()) {
            return Triple.of(new LinkedHashMap<>(), relationDims, new ArrayList<>());
        }
        Map<String, String[]> relations = new LinkedHashMap<>();
        for (Map<String, Set<String>> cells : relationDims.isEmpty() ? new ArrayList<Map<String, Set<String>>>() : dataCells(range, ruleDto)) {
            List<List<String>> combos = new ArrayList<>();
            combos.add(new ArrayList<>());
            for (String dim : relationDims) {
                List<List<String>> next = new ArrayList<>();
                for (List<String> combo : combos) {
                    for (String member : cells.get(dim)) {
                        List<String> longer = new ArrayList<>(combo);
                        longer.add(member);
                        next.add(longer);
                    }
                }
                combos = next;
            }
            combos.forEach(combo -> relations.put(String.join("|", combo), combo.toArray(new String[0])));
        }
        return Triple.of(optRange, relationDims, relationDims.isEmpty() ? null : new ArrayList<>(relations.values()));
    }

    /**
     * For each fact that a right term of the rule reads within the range (the term's members in
     * place of the range's), the target cells it serves: its own member on each dimension of the
     * range that the term does not name, the range's members on those it names.
     */
    private static List<Map<String, Set<String>>> dataCells(Map<String, Set<String>> range, RuleDto ruleDto) {
        List<Map<String, Set<String>>> cells = new ArrayList<>();
        for (Map<String, Set<String>> term : ruleDto.getRightMembers().values()) {
            Map<String, Set<String>> scope = new LinkedHashMap<>(range);
            scope.putAll(term);
            for (String key : OlapFactTable.query(ruleDto.getModelId(), ruleDto.getDataSetId(), scope).keySet()) {
                Map<String, String> fact = OlapFactTable.members(key);
                Map<String, Set<String>> served = new LinkedHashMap<>();
                for (Map.Entry<String, Set<String>> dim : range.entrySet()) {
                    if (term.containsKey(dim.getKey())) {
                        served.put(dim.getKey(), dim.getValue());
                    } else if (fact.containsKey(dim.getKey())) {
                        served.put(dim.getKey(), Collections.singleton(fact.get(dim.getKey())));
                    }
                }
                cells.add(served);
            }
        }
        return cells;
    }

    /** An iterator over pages that knows how many pages there are. */
    public static class PageIterator<T> implements Iterator<T> {

        private final List<T> pages;
        private int next;

        public PageIterator(List<T> pages) {
            this.pages = pages;
        }

        /** The number of pages. */
        public int getPage() {
            return pages.size();
        }

        @Override
        public boolean hasNext() {
            return next < pages.size();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return pages.get(next++);
        }
    }
}
