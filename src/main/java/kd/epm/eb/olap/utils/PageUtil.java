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

import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;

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
            } else if (splitDim == null || size > range.get(splitDim).size()) {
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
