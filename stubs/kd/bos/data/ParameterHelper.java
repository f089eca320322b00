// Stand-in for the host platform: helpers on parameter settings: the fields of an F7's fuzzy search.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.entity.param.FuzzySearch;

public class ParameterHelper {
    /** The fields that each fuzzy search setting searches and shows: {field, caption, width}. */
    private static final Map<FuzzySearch, List<Object[]>> ITEMS = new WeakHashMap<>();

    public static synchronized void addItem(FuzzySearch setting, String field, String caption, float width) {
        ITEMS.computeIfAbsent(setting, s -> new ArrayList<>()).add(new Object[] {field, caption, width});
    }
}
