/*
 * Holds two lists used for setting filter dimensions: one of string-to-string maps and one of
 * dimension number strings. Both are stored by reference with no checks.
 */
package kd.epm.eb.common.template.style;

import java.util.Map;
import java.util.List;

public class SetFilterDimensionPojo {
    /**
     * Each element is its own map, and this class does not tie these entries to the number strings
     * in the other list.
     */
    private List<Map<String,String>> dimensionNumberNameMapList;
    private List<String> filterDimensionNumberStringList;

    public void setDimensionNumberNameMapList(List<Map<String,String>> dimensionNumberNameMapList) {
        this.dimensionNumberNameMapList = dimensionNumberNameMapList;
    }

    public void setFilterDimensionNumberStringList(List<String> filterDimensionNumberStringList) {
        this.filterDimensionNumberStringList = filterDimensionNumberStringList;
    }

    public List<Map<String, String>> getDimensionNumberNameMapList() {
        return dimensionNumberNameMapList;
    }

    public List<String> getFilterDimensionNumberStringList() {
        return filterDimensionNumberStringList;
    }
}
