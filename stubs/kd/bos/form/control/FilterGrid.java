// Stand-in for the host platform: a grid of filter conditions on an entity's fields.
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private List<Object> fieldColumns = new ArrayList<>();

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void setFieldColumns(List<Object> fieldColumns) {
        this.fieldColumns = fieldColumns;
    }

    /** Shows these conditions (a serialized condition), or none. */
    public void bindData(Object condition) {
        state(getKey() + ".condition", condition);
    }

    /** Shows this condition and keeps it in the grid's state. */
    public void SetValue(FilterCondition condition) {
        filterGridState.filterCondition = condition;
        state(getKey() + ".condition", condition);
    }

    /** What the client keeps of a filter grid: its condition. */
    public static class FilterGridState implements Serializable {
        private static final long serialVersionUID = 1L;

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
