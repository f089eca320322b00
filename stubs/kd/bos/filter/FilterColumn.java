// Stand-in for the host platform: a column of a filter container, on one field of the list, with its
// default values and the filters that limit its choices.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.ControlFilters;

public class FilterColumn {
    private String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();
    private final Context context = new Context();

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues.clear();
        defaultValues.addAll(values);
    }

    public Context getContext() {
        return context;
    }

    /** The context of a filter column: the filters of its choices. */
    public static class Context {
        private final ControlFilters controlFilters = new ControlFilters();

        public ControlFilters getControlFilters() {
            return controlFilters;
        }
    }
}
