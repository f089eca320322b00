/*
 * Helpers that treat null as empty; asSet and asList return new mutable collections, and the
 * comparison helpers build hash sets or count maps. mergeContinuousRegions walks the keys in
 * order, splits each key's index set into runs through runs(), extends a rectangle from the
 * previous key when a run matches it exactly, and emits closed rectangles through closeAll, which
 * swaps the axes for column maps.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Checks and small builders for collections, maps and arrays. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        // Keeps first-seen order and drops duplicates: asSet(2, 1, 2) gives [2, 1].
        Set<T> set = new LinkedHashSet<>();
        if (items != null) {
            set.addAll(Arrays.asList(items));
        }
        return set;
    }

    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        List<T> list = new ArrayList<>();
        if (items != null) {
            list.addAll(Arrays.asList(items));
        }
        return list;
    }

    /** Whether the two collections have an element in common. */
    public static boolean checkIntersection(Collection<?> a, Collection<?> b) {
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        Collection<?> small = a.size() <= b.size() ? a : b;
        Collection<?> large = small == a ? b : a;
        Set<Object> lookup = new HashSet<>(large);
        for (Object item : small) {
            if (lookup.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the first collection holds every element of the second. */
    public static boolean include(Collection<?> all, Collection<?> part) {
        // A null or empty part counts as included, even when all is null.
        if (isEmpty(part)) {
            return true;
        }
        return all != null && all.containsAll(part);
    }

    /**
     * Merges cells into rectangles {firstRow, lastRow, firstCol, lastCol}. The map goes from a row
     * (isRow) or a column to the indexes on the other axis; consecutive indexes make one run, and
     * with mergeKeys the same runs of consecutive keys make one rectangle.
     */
    public static List<int[]> mergeContinuousRegions(Map<Integer, Set<Integer>> cells, boolean isRow, boolean mergeKeys) {
        List<int[]> regions = new ArrayList<>();
        if (isEmpty(cells)) {
            return regions;
        }
        // runs per key: {start, end}
        List<int[]> open = new ArrayList<>();
        Integer lastKey = null;
        // The TreeMap gives ascending keys, which the key - 1 adjacency test below relies on.
        for (Map.Entry<Integer, Set<Integer>> entry : new TreeMap<>(cells).entrySet()) {
            int key = entry.getKey();
            List<int[]> runs = runs(entry.getValue());
            List<int[]> next = new ArrayList<>();
            for (int[] run : runs) {
                int[] extended = null;
                // With mergeKeys, row 3 -> {5,6} and row 4 -> {5,6} give one rectangle {3,4,5,6};
                // if row 4 held {5,6,7}, its run 5-7 matches no open region and the result is
                // {3,3,5,6} and {4,4,5,7}.
                if (mergeKeys && lastKey != null && lastKey == key - 1) {
                    for (int[] region : open) {
                        if (region[2] == run[0] && region[3] == run[1]) {
                            extended = region;
                            break;
                        }
                    }
                }
                if (extended != null) {
                    extended[1] = key;
                    // Taken out of open so the closeAll below does not emit it; it stays open
                    // through next.
                    open.remove(extended);
                    next.add(extended);
                } else {
                    next.add(new int[]{key, key, run[0], run[1]});
                }
            }
            // Regions of the previous key that no run continued are final here; without mergeKeys
            // every region closes after one key.
            closeAll(open, regions, isRow);
            open = next;
            lastKey = key;
        }
        closeAll(open, regions, isRow);
        return regions;
    }

    private static List<int[]> runs(Set<Integer> indexes) {
        List<int[]> runs = new ArrayList<>();
        if (indexes == null) {
            return runs;
        }
        int[] run = null;
        for (Integer index : new TreeSet<>(indexes)) {
            // Sorted indexes 1,2,3,7 give runs {1,3} and {7,7}.
            if (run != null && index == run[1] + 1) {
                run[1] = index;
            } else {
                run = new int[]{index, index};
                runs.add(run);
            }
        }
        return runs;
    }

    private static void closeAll(List<int[]> open, List<int[]> regions, boolean isRow) {
        for (int[] region : open) {
            // Regions are built as {firstKey, lastKey, firstIndex, lastIndex}; for a column map
            // the keys are columns, so the pairs are swapped to keep rows first.
            regions.add(isRow ? region : new int[]{region[2], region[3], region[0], region[1]});
        }
        open.clear();
    }

    /** The first size elements of the list (all when it is shorter). */
    public static <T> List<T> subList(List<T> list, int size) {
        // size must not be negative, since subList(0, size) would throw; the result is a new list,
        // so changing it leaves the input untouched.
        return list == null ? new ArrayList<>() : new ArrayList<>(list.subList(0, Math.min(size, list.size())));
    }

    /** Whether two collections hold the same elements as often each, in any order (null as empty). */
    public static <T> boolean equals(Collection<T> first, Collection<T> second) {
        Map<T, Integer> counts = new HashMap<>();
        if (first != null) {
            first.forEach(item -> counts.merge(item, 1, Integer::sum));
        }
        if (second != null) {
            for (T item : second) {
                // Each element of second takes one from its count; below zero means second holds
                // it more often, so [a,a,b] against [a,b,b] fails at the second b.
                Integer left = counts.merge(item, -1, Integer::sum);
                if (left < 0) {
                    return false;
                }
            }
        }
        // A count still above zero means first holds that element more often than second.
        return counts.values().stream().allMatch(count -> count == 0);
    }
}
